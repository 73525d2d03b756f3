/*
 * Shows a feedback dialog with an optional title and detail. About 300 ms after its view is
 * created, it copies a fixed plain-text value to the system clipboard and shows a toast saying it
 * was copied. The close button gives result -10000 and the bottom button -20000 through
 * closeWithResult. The title and detail must be set before the view is created to take effect.
 */
package com.nortator.procalendar.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.utils.TouchDelegateUtil;
import com.nortator.procalendar.R;

public class FeedbackDialog extends BaseDialog implements View.OnClickListener {

    public static final int AUTO_DISMISS_DELAY = 4500;

    // 标题
    private String title;
    // 标题下的详细描述
    private String detail;
    AppCompatImageView closeButton;

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setDetailText(String detail) {
        this.detail = detail;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_feedback, container, false);
        closeButton = rootView.findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(this);
        rootView.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        AppCompatTextView titleText = rootView.findViewById(R.id.dialog_title);
        AppCompatTextView detailText = rootView.findViewById(R.id.dialog_detail);

        // An empty or null title or detail keeps the text from the layout.
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        if (!TextUtils.isEmpty(detail)) {
            detailText.setText(detail);
        }
        TouchDelegateUtil.expandTouchArea(closeButton);

        // Posted on the view, so the copy runs 300 ms later rather than during view creation.
        titleText.postDelayed(() -> copyWechatToClipboard(), 300);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_close == v.getId()) {
            closeWithResult(-10000);
            return;
        }

        if (R.id.dialog_bottom == v.getId()) {
            closeWithResult(-20000);
        }
    }

    private void copyWechatToClipboard() {
        // The delayed copy may run after the dialog is detached, so it returns when there is no
        // activity.
        if (getActivity() == null) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData copiedData = ClipData.newPlainText("data", "example_service");
        // Without a clipboard service nothing is copied and no toast is shown.
        if (null == cm) {
            return;
        }
        cm.setPrimaryClip(copiedData);
        showToast("客服微信账号已复制到剪贴板");
    }
}
