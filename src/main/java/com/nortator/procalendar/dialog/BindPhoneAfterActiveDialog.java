/*
 * A dialog fragment that has the user bind a mobile number: they type a number, request a
 * verification code, then send the number and code to the server. afterTextChanged runs on every
 * edit of either field and decides which buttons are enabled and what the tip line says, while the
 * two divider views show focus as selected and an error as enabled. A code request starts a
 * 60-second countdown in countdownHandler, which shares the countdown field with afterTextChanged.
 * A successful bind closes the dialog with a result code, and a number-already-bound reply reveals
 * a link that logs out and opens the login screen.
 */
package com.nortator.procalendar.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.baselib.utils.SoftinputUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.procalendar.activity.LoginActivity;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;

public class BindPhoneAfterActiveDialog extends BaseDialog implements TextWatcher, View.OnClickListener {
    /**
     * The message "what" value used for every countdown tick; onDestroyView removes pending ones
     * by this value.
     */
    public static final int COUNTDOWN_MESSAGE = 85;
    /**
     * Result passed to closeWithResult when the user chooses the re-login link rather than
     * finishing the bind.
     */
    public static final int RESULT_RELOGIN = 0x333;

    private AppCompatTextView tvTip;
    private AppCompatTextView tvGetCode;
    private AppCompatEditText etMobile;
    private AppCompatEditText etCode;
    private View dividerTop;
    private View dividerBottom;
    private AppCompatButton btnSubmit;
    private AppCompatTextView tvBackLogin;

    /**
     * Seconds left before a new code may be requested. It starts at 0, and afterTextChanged only
     * re-enables the get-code button while it is 0 or less.
     */
    private int countdown;
    private DialogInterface.OnKeyListener onKeyListener;

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        onKeyListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() or its window can be null, and the exception is caught so the layout is
        // still inflated.
        try {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        View root = inflater.inflate(R.layout.dialog_bindphone_after_active, container, false);
        btnSubmit = root.findViewById(R.id.dialog_bottom);
        btnSubmit.setOnClickListener(this);
        // dialog_right is the same view bound to tvGetCode below, so this is the get-code button's
        // click handler.
        root.findViewById(R.id.dialog_right).setOnClickListener(this);

        tvTip = root.findViewById(R.id.dialog_tip);
        tvGetCode = root.findViewById(R.id.dialog_right);
        etCode = root.findViewById(R.id.dialog_left);
        etMobile = root.findViewById(R.id.dialog_top);
        tvBackLogin = root.findViewById(R.id.tv_back_login);
        // Must run after tvBackLogin is assigned on the line above, since it sets that view's
        // text.
        initReloginLink();

        dividerTop = root.findViewById(R.id.view_divide_top);
        dividerBottom = root.findViewById(R.id.view_divide_bottom);
        // Both dividers start neither in the error (enabled) nor in the focused (selected) state.
        dividerTop.setEnabled(false);
        dividerBottom.setEnabled(false);

        etMobile.addTextChangedListener(this);
        etCode.addTextChangedListener(this);
        // Gaining or losing focus clears any error look on the divider and makes selection follow
        // focus.
        etMobile.setOnFocusChangeListener((v, hasFocus) -> {
            dividerTop.setEnabled(false);
            dividerTop.setSelected(hasFocus);
        });
        etCode.setOnFocusChangeListener((v, hasFocus) -> {
            dividerBottom.setEnabled(false);
            dividerBottom.setSelected(hasFocus);
        });

        // Back and outside taps are ignored, so the listener from setOnKeyListener is the only
        // way to react to keys. It only takes effect if set before this view is created.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        if (onKeyListener != null)
            getDialog().setOnKeyListener(onKeyListener);
        return root;
    }

    // The text from index 5 on acts as a clickable "re-login" link
    private void initReloginLink() {
        String reloginText = getString(R.string.dialog_bind_phone_to_relogin);
        SpannableString spannableText = new SpannableString(reloginText);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                logoutAndRelogin();
            }
        };
        // The same range gets click, color and underline spans, so the string resource must be at
        // least 5 characters long or setSpan rejects the range.
        spannableText.setSpan(clickSpan, 5, reloginText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_blue)), 5, reloginText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(new UnderlineSpan(), 5, reloginText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvBackLogin.setText(spannableText);
        // ClickableSpan only receives taps with LinkMovementMethod, and the transparent highlight
        // stops a colored box appearing on press.
        tvBackLogin.setMovementMethod(LinkMovementMethod.getInstance());
        tvBackLogin.setHighlightColor(Color.TRANSPARENT);
    }

    private void logoutAndRelogin() {
        if (getActivity() == null)
            return;

        // Assumes the host is a BaseMenuActivity. The flag is set before the local session data is
        // cleared.
        BaseMenuActivity activity = (BaseMenuActivity) getActivity();
        activity.forceUserRefresh = true;
        RequestParams params = ConstantApi.withCommonHeaders(activity);
        // The logout request is not awaited: preferences and the member are cleared right away,
        // whatever the server answers.
        HttpRequest.post(ConstantApi.logoutUrl, params, new JsonRequestCallback("退出登录"));
        PreferenceUtils.getInstance().clearAll();
        MemberManager.getInstance().clearMember();
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        loginIntent.putExtra("use_mobile_login", true);
        // Login is launched from the fragment with the mobile-login extra before the dialog is
        // closed with RESULT_RELOGIN.
        startActivityForResult(loginIntent, BaseMenuActivity.REQUEST_LOGIN);
        closeWithResult(RESULT_RELOGIN);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the trimmed values stored under the same keys by onSaveInstanceState.
        if (savedInstanceState != null) {
            etMobile.setText(savedInstanceState.getString("mobile"));
            etCode.setText(savedInstanceState.getString("code"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mobile", etMobile.getText().toString().trim());
        outState.putString("code", etCode.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_bottom == v.getId()) {
            // Ignores the tap when the fragment is detached or DoubleUtils reports a repeated
            // click.
            if (getActivity() == null || DoubleUtils.isDoubleClick())
                return;

            String mobile = etMobile.getText().toString().trim();
            String code = etCode.getText().toString().trim();
            // Only the number is checked here; afterTextChanged keeps this button disabled while
            // the trimmed code is empty.
            if (!CharUtils.isMobileNumber(mobile)) {
                resetTopDivider();
                tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
                tvTip.setText(R.string.dialog_bind_phone_error_phone);
                return;
            }

            RequestParams params = ConstantApi.withCommonHeaders((BaseMenuActivity) getActivity());
            params.addFormDataPart("mobile", mobile);
            params.addFormDataPart("code", code);
            HttpRequest.post(ConstantApi.bindMobileUrl, params, new JsonRequestCallback("绑定手机") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    // data is read before the success check because both branches inspect its
                    // flags.
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (ConstantApi.isSuccess(jsonObject)) {
                        int isMerge = data.getIntValue("is_merge");
                        // A merged account (is_merge 1) logs out locally and closes with -30000.
                        // If the activity is gone, the reply falls through to -20000 even when
                        // merged.
                        if (getActivity() != null && isMerge == 1) {
                            RequestParams params = ConstantApi.withCommonHeaders((BaseActivity) getActivity());
                            HttpRequest.post(ConstantApi.logoutUrl, params, new JsonRequestCallback("退出登录"));
                            PreferenceUtils.getInstance().clearAll();
                            MemberManager.getInstance().clearMember();
                            closeWithResult(-30000);
                            return;
                        }
                        closeWithResult(-20000);
                    } else {
                        int retCode = jsonObject.getIntValue("code");
                        // Code -1 with is_phone_binded 1 flags the mobile divider and shows the
                        // re-login link. Any other failure flags the code divider, and both show
                        // the server's message.
                        if (retCode == -1 && data.getIntValue("is_phone_binded") == 1) {
                            resetTopDivider();
                            if (getActivity() != null)
                                SoftinputUtils.showSoftInput(getActivity(), etCode);
                            tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
                            tvTip.setText(jsonObject.getString("message"));
                            tvBackLogin.setVisibility(View.VISIBLE);
                        } else {
                            tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
                            resetBottomDivider();
                            tvTip.setText(jsonObject.getString("message"));
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    // On network failure only a toast is shown, and both fields keep their text.
                    showToast(R.string.network_server_failure);
                }
            });
        } else if (R.id.dialog_right == v.getId()) {
            if (getActivity() == null || DoubleUtils.isDoubleClick())
                return;
            String mobile = etMobile.getText().toString().trim();
            if (!CharUtils.isMobileNumber(mobile)) {
                resetTopDivider();
                tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
                tvTip.setText(R.string.dialog_bind_phone_error_phone);
                return;
            }
            // Disabled before the request so repeated taps send no second request. It comes back
            // on network failure, when the countdown ends, or, after a server rejection, on the
            // next edit of a valid number while the mobile field has focus.
            tvGetCode.setEnabled(false);

            RequestParams params = ConstantApi.withCommonHeaders((BaseActivity) getActivity());
            params.addFormDataPart("mobile", mobile);
            HttpRequest.get(ConstantApi.mobileCodeUrl, params, new JsonRequestCallback("获取验证码") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    if (ConstantApi.isSuccess(jsonObject) && getActivity() != null) {
                        ((BaseActivity) getActivity()).showToastWithIcon(R.string.dialog_bind_verify_code_sended, R.drawable.ic_toast_success);
                        // From 60, each tick one second apart decrements once. After the 60th tick
                        // countdown is 0 and the button offers a new code.
                        countdown = 60;
                        tvGetCode.setText(String.format(getString(R.string.dialog_bind_phone_countdown), countdown));
                        countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MESSAGE, 1000L);
                    } else {
                        if (getActivity() != null)
                            SoftinputUtils.showSoftInput(getActivity(), etCode);
                        resetTopDivider();
                        tvBackLogin.setVisibility(View.VISIBLE);
                        tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
                        tvTip.setText(jsonObject.getString("message"));
                    }
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    if (getActivity() != null) {
                        tvGetCode.setEnabled(true);
                        ((BaseActivity) getActivity()).showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
                    }
                }
            });
        }
    }

    /**
     * Puts the mobile divider into its error look: not selected, enabled.
     */
    private void resetTopDivider() {
        dividerTop.setSelected(false);
        dividerTop.setEnabled(true);
    }

    /**
     * Same error look for the code divider, used when the server rejects the bind.
     */
    private void resetBottomDivider() {
        dividerBottom.setSelected(false);
        dividerBottom.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        // Drops pending ticks so the handler does not touch views after they are destroyed. The
        // countdown value itself is left unchanged.
        if (countdownHandler != null)
            countdownHandler.removeMessages(COUNTDOWN_MESSAGE);
        super.onDestroyView();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so the state is always recomputed from both values,
        // whichever one changed.
        String mobile = etMobile.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        // Each edit first resets the tip to the gray hint, which clears any earlier error message.
        tvTip.setTextColor(getResources().getColor(R.color.base_gray_75));
        tvTip.setText(R.string.dialog_bind_phone_num_desc);
        // An 11-character valid number enables get-code only when no countdown is running and the
        // mobile field has focus. Submit is then enabled only if the trimmed code is non-empty.
        if (mobile.length() == 11 && CharUtils.isMobileNumber(mobile)) {
            if (countdown <= 0) {
                if (etMobile.isFocused())
                    tvGetCode.setEnabled(true);
                dividerBottom.setEnabled(false);
            }
            if (code.length() > 0) {
                btnSubmit.setEnabled(true);
            } else {
                btnSubmit.setEnabled(false);
            }
        } else if (mobile.length() == 11 && !CharUtils.isMobileNumber(mobile)) {
            tvGetCode.setEnabled(false);
            tvTip.setTextColor(getResources().getColor(R.color.base_red_04134));
            resetTopDivider();
            tvTip.setText(R.string.dialog_bind_phone_error_phone);
            return;
        } else {
            // Any other length disables both buttons.
            tvGetCode.setEnabled(false);
            btnSubmit.setEnabled(false);
        }
        // Restores the focused look on whichever field has focus, replacing the error state set by
        // resetTopDivider or resetBottomDivider.
        if (etMobile.isFocused()) {
            dividerTop.setEnabled(false);
            dividerTop.setSelected(true);
        }
        if (etCode.isFocused()) {
            dividerBottom.setEnabled(false);
            dividerBottom.setSelected(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Ticks the verification code countdown once per second
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Decrements before checking, so countdown reaches exactly 0 on the last tick. Only
            // the else branch schedules another message, which ends the chain.
            --countdown;
            if (countdown <= 0) {
                tvGetCode.setText(R.string.dialog_bind_phone_get_code_again);
                tvGetCode.setEnabled(true);
            } else {
                tvGetCode.setText(String.format(getString(R.string.dialog_bind_phone_countdown), countdown));
                countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MESSAGE, 1000L);
            }
        }
    };
}
