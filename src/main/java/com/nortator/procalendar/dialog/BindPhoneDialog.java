/*
 * Shows a dialog for binding a mobile number: the user enters a number, requests a verification
 * code, then submits the number and code to the bind endpoint. Every edit runs afterTextChanged,
 * which checks the number and toggles the get-code button, the confirm button and the two
 * dividers. Clicks go through onClick, which posts the HTTP requests and ends the dialog through
 * closeWithResult. The countdown field is shared by the get-code callback, the handler that lowers
 * it once a second, and afterTextChanged, which re-enables get-code only while no countdown runs.
 * A relogin link logs the user out and opens the login screen.
 */
package com.nortator.procalendar.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseDialog;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.DoubleUtils;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.baselib.utils.SoftinputUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.procalendar.activity.LoginActivity;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;

/**
 * 绑定手机号的弹框
 */
public class BindPhoneDialog extends BaseDialog implements TextWatcher, View.OnClickListener {
    /**
     * Result passed to closeWithResult after the relogin link has logged the user out and opened
     * the login screen.
     */
    public static final int RESULT_RELOGIN = 818;

    /**
     * Message id for countdown ticks; onDestroyView removes pending messages with this id.
     */
    public static final int MSG_COUNTDOWN = 86;

    private AppCompatTextView tipText;

    private AppCompatEditText phoneEditText;

    private AppCompatEditText codeEditText;

    private AppCompatButton confirmButton;

    private AppCompatTextView getCodeButton;

    private View dividerTop, dividerBottom;

    private AppCompatTextView loginLinkText;

    /**
     * Seconds left before another code may be requested; zero, the initial value, means no
     * countdown is running.
     */
    private int countdown;

    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            countdown--;
            if (countdown <= 0) {
                getCodeButton.setText(R.string.dialog_bind_phone_get_code_again);
                getCodeButton.setEnabled(true);
            } else {
                getCodeButton.setText(String.format(getString(R.string.dialog_bind_phone_countdown), countdown));
                countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Clears the window background so only the inflated layout is drawn; any exception
            // here is ignored and inflation continues.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }
        View rootView = inflater.inflate(R.layout.dialog_bind_phone, container, false);
        tipText = rootView.findViewById(R.id.dialog_tip);
        phoneEditText = rootView.findViewById(R.id.dialog_top);
        codeEditText = rootView.findViewById(R.id.dialog_left);
        getCodeButton = rootView.findViewById(R.id.dialog_right);
        dividerTop = rootView.findViewById(R.id.view_divide_top);
        dividerBottom = rootView.findViewById(R.id.view_divide_bottom);
        confirmButton = rootView.findViewById(R.id.dialog_bottom);
        loginLinkText = rootView.findViewById(R.id.tv_back_login);
        setupLoginLink();

        // On the dividers, enabled with not selected is the state showPhoneError and showCodeError
        // set on errors; starting not enabled means no error is shown.
        dividerTop.setEnabled(false);
        dividerBottom.setEnabled(false);
        confirmButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        rootView.findViewById(R.id.dialog_close).setOnClickListener(this);
        // Focusing a field clears its divider's error state and marks it selected; losing focus
        // only unselects it.
        phoneEditText.setOnFocusChangeListener((v, hasFocus) -> {
            dividerTop.setEnabled(false);
            dividerTop.setSelected(hasFocus);
        });

        codeEditText.setOnFocusChangeListener((v, hasFocus) -> {
            dividerBottom.setEnabled(false);
            dividerBottom.setSelected(hasFocus); 
        });

        phoneEditText.addTextChangedListener(this);
        codeEditText.addTextChangedListener(this);

        // Taps outside do not close the dialog, so it ends only through the close button, a bind
        // result or the relogin link.
        getDialog().setCanceledOnTouchOutside(false);
        return rootView;
    }

    private void setupLoginLink() {
        String loginLinkStr = getString(R.string.dialog_bind_phone_to_relogin);
        SpannableString spannableStr = new SpannableString(loginLinkStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                logoutToLogin();
            }
        };
        // The clickable, blue and underlined spans all run from index 5 to the end, so the first
        // five characters stay plain text; the string needs at least five characters or setSpan
        // throws.
        spannableStr.setSpan(clickableSpan, 5, loginLinkStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        //设置文字的前景色
        spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_blue)), 5, loginLinkStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        //设置下划线文字
        spannableStr.setSpan(new UnderlineSpan(), 5, loginLinkStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        loginLinkText.setText(spannableStr);
        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the press colour.
        loginLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        loginLinkText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 退出登录并跳转到登录页
     */
    private void logoutToLogin() {
        if (getActivity() == null) {
            return;
        }

        // The cast assumes the host is a BaseMenuActivity; its forceUserRefresh flag is set before
        // logging out.
        BaseMenuActivity activity = (BaseMenuActivity) getActivity();
        activity.forceUserRefresh = true;

        RequestParams logoutParams = ConstantApi.withCommonHeaders(activity);
        // The logout request is sent without waiting for a reply. Local preferences and the member
        // are cleared at once, whatever the server answers.
        HttpRequest.post(ConstantApi.logoutUrl, logoutParams, new JsonRequestCallback("退出登录"));

        PreferenceUtils.getInstance().clearAll();
        MemberManager.getInstance().clearMember();

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("use_mobile_login", true);
        // The login screen is started from this fragment with REQUEST_LOGIN before the dialog
        // closes with RESULT_RELOGIN.
        startActivityForResult(intent, BaseMenuActivity.REQUEST_LOGIN);
        closeWithResult(RESULT_RELOGIN);
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_close == v.getId()) {
            // The close button ends the dialog with result -10000.
            closeWithResult(-10000);
            return;
        }

        if (R.id.dialog_bottom == v.getId()) {
            if (getActivity() == null) {
                return;
            }
            // Repeated taps in quick succession are dropped, so only one bind request is sent.
            if (DoubleUtils.isDoubleClick()) {
                return;
            }
            String phoneText = phoneEditText.getText().toString().trim();
            String codeText = codeEditText.getText().toString().trim();
            // Only the number is checked here. The code is not checked locally, but
            // afterTextChanged keeps confirm disabled while the code field is empty.
            if (!CharUtils.isMobileNumber(phoneText)) {
                showPhoneError();
                tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                tipText.setText(R.string.dialog_bind_phone_error_phone);
                return;
            }

            BaseMenuActivity activity = (BaseMenuActivity) getActivity();
            RequestParams params = ConstantApi.withCommonHeaders(activity);
            params.addFormDataPart("mobile", phoneText);
            params.addFormDataPart("code", codeText);

            HttpRequest.post(ConstantApi.bindMobileUrl, params, new JsonRequestCallback("绑定手机") {
                @Override
                public void handleJson(JSONObject response) {
                    JSONObject data = response.getJSONObject("data");
                    if (ConstantApi.isSuccess(response)) {
                        // On success, an is_merge of 1 with the activity still attached logs out
                        // remotely, clears local data and closes with -30000. Any other success
                        // closes with -20000.
                        int isMerge = data.getIntValue("is_merge");
                        if (getActivity() != null && isMerge == 1) {
                            RequestParams logoutParams = ConstantApi.withCommonHeaders((BaseActivity) getActivity());
                            HttpRequest.post(ConstantApi.logoutUrl, logoutParams, new JsonRequestCallback("退出登录"));
                            PreferenceUtils.getInstance().clearAll();
                            MemberManager.getInstance().clearMember();
                            closeWithResult(-30000);
                        } else {
                            closeWithResult(-20000);
                        }
                    } else {
                        // A -1 code with is_phone_binded 1 puts the error on the phone divider,
                        // shows the server message and reveals the relogin link. Any other failure
                        // marks the code divider instead.
                        if (response.getIntValue("code") == -1) {
                            if (data.getIntValue("is_phone_binded") == 1) {
                                showPhoneError();
                                if (getActivity() != null) {
                                    SoftinputUtils.hideSoftInput(getActivity(), codeEditText);
                                }
                                tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                                tipText.setText(response.getString("message"));
                                loginLinkText.setVisibility(View.VISIBLE);

                                return;
                            }
                        }

                        showCodeError();

                        tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                        tipText.setText(response.getString("message"));
                    }
                }

                @Override
                public void onFailure(int code, String reason) {
                    // A network or server failure only shows a toast; the fields and the tip stay
                    // as they are.
                    showToast(R.string.network_server_failure);
                }
            });
            return;
        }

        if (R.id.dialog_right == v.getId()) {
            if (getActivity() == null) {
                return;
            }
            if (DoubleUtils.isDoubleClick()) {
                return;
            }
            String phoneText = phoneEditText.getText().toString().trim();
            if (!CharUtils.isMobileNumber(phoneText)) {
                showPhoneError();
                tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                tipText.setText(R.string.dialog_bind_phone_error_phone);
                return;
            }
            // Disabled before the request so a second one cannot start. It is re-enabled when the
            // countdown ends, on a network failure, or by a later edit in afterTextChanged.
            getCodeButton.setEnabled(false);

            BaseActivity activity = (BaseActivity) getActivity();
            RequestParams params = ConstantApi.withCommonHeaders(activity);
            params.addFormDataPart("mobile", phoneText);

            HttpRequest.get(ConstantApi.mobileCodeUrl, params, new JsonRequestCallback("获取验证码") {
                @Override
                public void handleJson(JSONObject response) {
                    if (ConstantApi.isSuccess(response) && getActivity() != null) {
                        ((BaseActivity) getActivity()).showToastWithIcon(R.string.dialog_bind_verify_code_sended, R.drawable.ic_toast_success);
                        // Starts a 60-second countdown, which the handler lowers once per second.
                        countdown = 60; //60s
                        getCodeButton.setText(String.format(getString(R.string.dialog_bind_phone_countdown), countdown));
                        countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    } else {
                        // A non-success reply leaves get-code disabled, marks the phone divider
                        // and shows the server message with the relogin link.
                        if (getActivity() != null) {
                            SoftinputUtils.hideSoftInput(getActivity(), codeEditText);
                        }
                        showPhoneError();
                        loginLinkText.setVisibility(View.VISIBLE);
                        tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                        tipText.setText(response.getString("message"));
                    }
                }

                @Override
                public void onFailure(int code, String reason) {
                    if (getActivity() != null) {
                        getCodeButton.setEnabled(true);
                        ((BaseActivity) getActivity()).showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
                    }
                }
            });
        }

    }

    /**
     * Puts the phone divider in the error state (enabled, not selected); the caller sets the tip
     * text.
     */
    private void showPhoneError() {
        LoggerUtils.logInfo("phone error---------");
        dividerTop.setSelected(false);
        dividerTop.setEnabled(true);
    }

    private void showCodeError() {
        dividerBottom.setSelected(false);
        dividerBottom.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read on every edit because this watcher is shared by the phone and code
        // fields.
        String phoneText = phoneEditText.getText().toString().trim();
        String codeText = codeEditText.getText().toString().trim();

        // Each edit resets the tip to the gray description, clearing any earlier error message.
        tipText.setTextColor(getResources().getColor(R.color.base_gray_99));
        tipText.setText(R.string.dialog_bind_phone_num_desc);

        // 手机号变化处理
        if (phoneText.length() == 11 && CharUtils.isMobileNumber(phoneText)) {
            // Get-code is re-enabled only while no countdown runs and the phone field has focus,
            // so typing in the code field never re-enables it.
            if (countdown <= 0) {
                if (phoneEditText.isFocused()) {
                    getCodeButton.setEnabled(true);
                }
                dividerBottom.setEnabled(false);
            }

            if (codeText.length() > 0) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        } else {
            // 长度为11，但是为非法的
            if (phoneText.length() == 11 && !CharUtils.isMobileNumber(phoneText)) {
                showPhoneError();
                getCodeButton.setEnabled(false);
                tipText.setTextColor(getResources().getColor(R.color.base_red_04134));
                tipText.setText(R.string.dialog_bind_phone_error_phone);

                // Returning early keeps the phone divider's error state by skipping the focus
                // styling below, which would clear it.
                return;
            }

            getCodeButton.setEnabled(false);
            confirmButton.setEnabled(false);
        }

        // The focused field's divider drops any error state and shows as selected.
        if (phoneEditText.isFocused()) {
            dividerTop.setEnabled(false);
            dividerTop.setSelected(true);
        }

        if (codeEditText.isFocused()) {
            dividerBottom.setEnabled(false);
            dividerBottom.setSelected(true);
        }
    }

    @Override
    public void onDestroyView() {
        if (countdownHandler != null) {
            // Pending ticks are removed so the handler does not update getCodeButton after the
            // view is gone.
            countdownHandler.removeMessages(MSG_COUNTDOWN);
        }
        super.onDestroyView();
    }
}
