/*
 * Shows a fixed offer with a close icon and a button that copies a link string resource to the
 * clipboard and confirms with a toast. Both paths report -10000, so the result code cannot tell a
 * copy from a plain close.
 */
package com.nortator.procalendar.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.procalendar.R;

public class OfferProjectDialog extends BaseDialog implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() or its window may be null, and the caught exception lets inflation go on.
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.dialog_offer_project, container, false);

        view.findViewById(R.id.dialog_close).setOnClickListener(this);
        view.findViewById(R.id.dialog_bottom).setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        if (R.id.dialog_bottom == v.getId()) {
            copyLinkToClipboard();
            closeWithResult(-10000);
        } else if (R.id.dialog_close == v.getId()) {
            closeWithResult(-10000);
        }
    }

    private void copyLinkToClipboard() {
        // A detached fragment copies nothing, because both the clipboard service and the toast
        // need the activity.
        if (getActivity() == null) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("data", getResources().getString(R.string.dialog_offer_project_link));
        // When the clipboard service is missing there is no copy and no toast, but the dialog
        // still closes.
        if (clipboardManager == null) {
            return;
        }

        // The toast needs the host activity to be a BaseActivity, or the cast fails.
        clipboardManager.setPrimaryClip(clipData);
        ((BaseActivity) getActivity()).showToastWithIcon("链接已复制到剪贴板", R.drawable.ic_toast_success);
    }
}
