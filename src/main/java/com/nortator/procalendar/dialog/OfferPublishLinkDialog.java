/*
 * Checks a typed link and posts it with the subject id to the publish-link endpoint, closing only
 * when the server response counts as success. onTextChanged enables the submit button whenever the
 * field is non-empty. onClick then rejects blank or badly formed input with a toast before any
 * request is made. A network failure shows a toast and leaves the dialog open.
 */
package com.nortator.procalendar.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;
import cn.finalteam.okhttpfinal.HttpCycleContext;

import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.net.ConstantApi;

/**
 * Collects a link for the item whose id was passed to setSubjectId and submits it. Success reports
 * -20000 and close reports -10000.
 */
public class OfferPublishLinkDialog extends BaseDialog implements TextWatcher, View.OnClickListener {

    private AppCompatEditText linkInput;
    private AppCompatButton submitButton;

    /**
     * Sent as sub_id, beside the typed link.
     */
    private String subjectId;

    /**
     * The value stored here at submit time is what gets sent, so it has to be set before the user
     * submits.
     */
    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_offer_publish_link, container, false);
        linkInput = view.findViewById(R.id.dialog_center);
        view.findViewById(R.id.dialog_close).setOnClickListener(this);
        linkInput.addTextChangedListener(this);
        submitButton = view.findViewById(R.id.dialog_bottom);
        submitButton.setOnClickListener(this);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not cancel it.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public int getWidth() {
        // The width is a fixed 300 dp, converted to pixels for the current screen density.
        return CharUtils.dipToPx(getActivity(), 300f);
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_close == v.getId()) {
            closeWithResult(-10000);
        } else if (R.id.dialog_bottom == v.getId()) {
            if (getActivity() == null) {
                return;
            }

            // The link is trimmed, so input of only spaces counts as empty even though
            // onTextChanged enabled the button.
            String link = linkInput.getText().toString().trim();
            BaseActivity activity = (BaseActivity) getActivity();

            // The empty check runs first, so a blank field gets its own message instead of the
            // format one.
            if (TextUtils.isEmpty(link)) {
                activity.showToast("链接不能为空");
                return;
            }

            if (!CharUtils.isUrl(link)) {
                activity.showToast("链接格式不正确，请检查");
                return;
            }

            // The host activity must implement HttpCycleContext for this cast, and sub_id and link
            // are added after the common parameters.
            RequestParams params = ConstantApi.withCommonHeaders((HttpCycleContext) getActivity());
            params.addFormDataPart("sub_id", subjectId);
            params.addFormDataPart("link", link);

            HttpRequest.post(ConstantApi.submitPublishLinkUrl, params, new JsonRequestCallback("提供立项公示") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    // A response that is not a success leaves the dialog open, and this handler
                    // shows nothing for it.
                    if (ConstantApi.isSuccess(jsonObject)) {
                        closeWithResult(-20000);
                    }
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    // The activity is checked because the callback can arrive after the fragment
                    // is detached.
                    if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
                        ((BaseActivity) getActivity()).showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
                    }
                }
            });
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled on the raw length before trimming, and onClick does the real
        // check.
        submitButton.setEnabled(s.length() > 0);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
