/*
 * Runs the login screen with two routes: WeChat authorization through the Umeng share API, or a
 * form taking an email or mobile number and a password. Both routes build form parameters and pass
 * them to sendLoginRequest. A reply with code 1 goes to handleLoginResult, which broadcasts the
 * login, sets RESULT_LOGGED_IN and finishes. Which of the two layouts is visible is the only
 * record of which route is showing, and the cancel button reads it. A keyboard listener shifts the
 * content while the keyboard is up, using a bottom-bar height that is measured after the first
 * layout pass.
 */
package com.nortator.procalendar.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.DoubleUtils;
import com.nortator.baselib.utils.KeyboardHelper;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.baselib.utils.SoftinputUtils;
import com.nortator.baselib.utils.TextStyleUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.event.UserStateChangeEvent;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.umeng.UmengDeviceUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        TextWatcher, UMAuthListener {
    /**
     * When this boolean extra is true, initViews hides the options layout and opens straight on
     * the email/mobile form.
     */
    public static final String EXTRA_USE_MOBILE_LOGIN = "use_mobile_login";//直接使用邮箱登录

    /**
     * Set just before finish in handleLoginResult, so a caller using startActivityForResult can
     * tell that a login completed.
     */
    public static final int RESULT_LOGGED_IN = 3303;

    private LinearLayout optionsLayout;
    private LinearLayout mobileLoginLayout;
    private AppCompatTextView titleText;
    private AppCompatEditText emailInput;
    private AppCompatEditText passwordInput;
    private AppCompatButton submitButton;

    private KeyboardHelper keyboardHelper;
    private LinearLayout bottomLayout;
    private FrameLayout contentLayout;
    /**
     * Height of bottomLayout in pixels, filled by a post in onCreate after layout; it stays 0
     * until that post runs.
     */
    private int contentBottomOffset;
    private AppCompatImageView topImage;

    /**
     * Moves contentLayout up while the keyboard shows and restores it when the keyboard hides;
     * registered through keyboardHelper in onCreate.
     */
    private KeyboardHelper.KeyboardListener keyboardListener = new KeyboardHelper.KeyboardListener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
            // A reported height equal to the navigation bar's is ignored, so an inset of exactly
            // that size never hides the bottom bar or moves the content.
            if (keyboardHeight != getNavigationBarHeight()) {
                bottomLayout.setVisibility(View.GONE);
                int height = contentBottomOffset - keyboardHeight;
                FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams) contentLayout
                        .getLayoutParams();
                // The result works out to 3 × offset − keyboard − 30dp. For example, an offset of
                // 200px, a keyboard of 800px and 30dp = 90px gives 600 − 800 − 90 = −290, which
                // pulls the content up by 290px.
                params.topMargin = height + 2 * contentBottomOffset - CharUtils.dipToPx(LoginActivity.this, 30.0F);
                contentLayout.setLayoutParams(params);
            }
        }

        @Override
        public void onKeyboardHidden(int keyboardHeight) {
            // Brings the bottom bar back and zeroes the margin that onKeyboardShown set.
            bottomLayout.setVisibility(View.VISIBLE);
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
            FrameLayout.MarginLayoutParams params = (FrameLayout.MarginLayoutParams) contentLayout
                    .getLayoutParams();
            // Parameters are only reapplied when the margin is non-zero, which avoids a needless
            // layout pass.
            if (params.topMargin != 0) {
                params.topMargin = 0;
                contentLayout.setLayoutParams(params);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        bottomLayout = findViewById(R.id.layout_bottom);
        contentLayout = findViewById(R.id.layout_content);
        keyboardHelper = new KeyboardHelper(this);
        keyboardHelper.register();
        keyboardHelper.setListener(keyboardListener);
        // The height is read in a post because before the first layout getHeight returns 0; the
        // keyboard listener depends on this value.
        bottomLayout.post(() -> contentBottomOffset = bottomLayout.getHeight());
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        optionsLayout = findViewById(R.id.base_linear);
        mobileLoginLayout = findViewById(R.id.base_frame);
        AppCompatTextView schemeText = findViewById(R.id.base_bar);
        emailInput = findViewById(R.id.base_left);
        passwordInput = findViewById(R.id.base_right);
        submitButton = findViewById(R.id.base_ensure);
        titleText = findViewById(R.id.base_bar_title);
        topImage = findViewById(R.id.base_top);

        emailInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

        String titleStr = getString(R.string.dialog_login_type_wechat);
        String schemeStr = getString(R.string.login_scheme_click);
        // Both link-style texts are underlined across their full length and send their taps to
        // onClick.
        titleText.setText(TextStyleUtils.underline(titleStr, 0, titleStr.length()));
        schemeText.setText(TextStyleUtils.underline(schemeStr, 0, schemeStr.length()));
        titleText.setOnClickListener(this);
        schemeText.setOnClickListener(this);

        findViewById(R.id.base_cancel).setOnClickListener(this);
        findViewById(R.id.base_share).setOnClickListener(this);
        findViewById(R.id.base_menu).setOnClickListener(this);
        submitButton.setOnClickListener(this);

        //判断是直接使用邮箱登录还是使用第三方登录
        boolean useMobileLogin = getIntent().getBooleanExtra(EXTRA_USE_MOBILE_LOGIN, false);
        // Skips the options screen and shows the email/mobile form at once.
        if (useMobileLogin) {
            optionsLayout.setVisibility(View.GONE);
            mobileLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables submit only when both fields are non-empty after trimming, so "  " counts as
        // empty. loginWithEmail later reads the untrimmed text.
        if (!TextUtils.isEmpty(emailInput.getText().toString().trim())
                && !TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the soft keyboard on the email field on every resume, including the return from
        // the WeChat authorization screen.
        if (emailInput != null) {
            SoftinputUtils.showSoftInput(this, emailInput);
        }
    }

    /**
     * 获取底部导航栏高度
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looks up the framework's navigation_bar_height dimension by name and returns it in
        // pixels.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the helper stops reporting to this destroyed
        // activity.
        keyboardHelper.unregister();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A hidden options layout means the form is showing, so cancel goes back to the
            // options. When the options are already showing, cancel closes the screen.
            case R.id.base_cancel:
                //邮箱登录界面，若取消，返回第三方登录界面
                if (optionsLayout.getVisibility() == View.GONE && emailInput != null) {
                    SoftinputUtils.hideSoftInput(this, emailInput);
                    optionsLayout.setVisibility(View.VISIBLE);
                    mobileLoginLayout.setVisibility(View.GONE);
                    return;
                }
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    finish();
                }
                break;
            case R.id.base_share:
                // Drops rapid repeat taps, so one tap starts only one authorization.
                if (DoubleUtils.isDoubleClick()) {
                    return;
                }
                UMShareAPI shareAPI = UMShareAPI.get(this);
                // Authorization needs the WeChat app installed; without it only a toast is shown.
                if (!shareAPI.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    showToast(R.string.share_uninstall_wechat);
                    return;
                }
                DefaultProgressDialog progressDialog = new DefaultProgressDialog();
                progressDialog.setMessage(getResources().getString(R.string.login_submit));
                progressDialog.setCancelableFlag(false);
                // The key listener returns true for Back, which swallows it, so together with the
                // non-cancelable flag the dialog stays up until one of the auth or request
                // callbacks dismisses it.
                progressDialog.setKeyListener((dialog, keyCode, event) -> KeyEvent.KEYCODE_BACK == keyCode);
                showDialogFragment(progressDialog);
                // The result comes back to this activity's UMAuthListener methods (onComplete,
                // onError, onCancel).
                shareAPI.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, this);   //微信登录
                break;
            case R.id.base_menu://第三方登录界面，点击切换到邮箱登录界面
                optionsLayout.setVisibility(View.GONE);
                mobileLoginLayout.setVisibility(View.VISIBLE);
                break;
            // Tapping the title link on the form returns to the options layout.
            case R.id.base_bar_title:
                optionsLayout.setVisibility(View.VISIBLE);
                mobileLoginLayout.setVisibility(View.GONE);
                break;
            case R.id.base_ensure:
                loginWithEmail();
                break;
        }
    }

    /**
     * 使用邮箱或手机号登录
     */
    private void loginWithEmail() {
        //邮箱校验
        String email = emailInput.getText().toString();
        // Input is accepted if it matches either the email format or the mobile-number format.
        if (!CharUtils.isEmail(email) && !CharUtils.isMobileNumber(email)) {
            showToast(R.string.login_error_email);
            return;
        }
        //密码校验
        String password = passwordInput.getText().toString();
        // Passwords shorter than 6 characters are refused before any request; for example, "12345"
        // shows the error toast.
        if (password.length() < 6) {
            showToast(R.string.login_error_word);
            return;
        }

        DefaultProgressDialog dialog = new DefaultProgressDialog();
        dialog.setCancelableFlag(false);
        dialog.setKeyListener((dialogInterface, keyCode, event) -> KeyEvent.KEYCODE_BACK == keyCode);
        dialog.setMessage(getString(R.string.login_submit));
        showDialogFragment(dialog);

        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        requestParams.addFormDataPart("email", email);
        requestParams.addFormDataPart("password", password);
        requestParams.addFormDataPart("remember_me", 0);

        // The tag string is passed through to JsonRequestCallback to label this request.
        sendLoginRequest(ConstantApi.signinUrl, requestParams, "邮箱登录");
    }

    /**
     * 使用微信登录
     */
    private void loginWithThirdParty(Map<String, String> data) {
        // 只记录字段名，不把令牌写入日志
        LoggerUtils.logDebug(JSON.toJSONString(data.keySet()));
        // 合并账号后 BaseMenuActivity 用这份微信数据重新登录
        UmengDeviceUtil.getInstance().setWechatLoginUserInfo(JSON.toJSONString(data));
        // Form fields come straight from the WeChat profile map that onComplete passes in.
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("openid", data.get("openid"));
        params.addFormDataPart("unionid", data.get("unionid"));
        // Removes the last three characters of expires_in; for example, "7200000" becomes "7200".
        params.addFormDataPart("expires_in", data.get("expires_in").substring(0, data.get("expires_in").length() - 3));
        params.addFormDataPart("access_token", data.get("access_token"));
        params.addFormDataPart("refresh_token", data.get("refreshToken"));
        String gender = data.get("gender");
        int sex = 0;
        // Maps "男" to 1 and "女" to 2; any other value, including null, stays 0.
        if ("男".equals(gender)) {
            sex = 1;
        } else if ("女".equals(gender)) {
            sex = 2;
        }
        params.addFormDataPart("sex", sex);
        params.addFormDataPart("city", data.get("city"));
        params.addFormDataPart("avatar", data.get("profile_image_url"));
        params.addFormDataPart("country", data.get("country"));
        params.addFormDataPart("province", data.get("province"));
        params.addFormDataPart("nickname", data.get("screen_name"));
        // Cancels any request to the same URL that is still pending before sending, so only one
        // WeChat login call is in flight.
        HttpRequest.cancel(ConstantApi.wxLoginUrl);
        sendLoginRequest(ConstantApi.wxLoginUrl, params, "第三方登录");
    }

    /**
     * 发送登录请求
     */
    private void sendLoginRequest(String url, RequestParams params, String tag) {
        HttpRequest.post(url, params, new JsonRequestCallback(tag) {
            @Override
            public void handleJson(JSONObject json) {
                // The dialog is dismissed before the code is checked, so every server reply ends
                // the spinner.
                dismissCurrentDialog();
                // Only code 1 counts as success. Any other code shows the server's message, or a
                // generic failure string when the message is empty.
                if (json.getIntValue("code") == 1) {
                    JSONObject data = json.getJSONObject("data");
                    handleLoginResult(data);
                } else {
                    String message = json.getString("message");
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    } else {
                        showToast(R.string.network_server_failure);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // A transport failure also ends the dialog, so the screen is not left blocked.
                super.onFailure(statusCode, message);
                dismissCurrentDialog();
                showToastWithIcon(R.string.login_failed, R.drawable.ic_toast_failed);
            }
        });
    }

    /**
     * 处理登录结果
     */
    private void handleLoginResult(JSONObject data) {
        // The member is saved only when a non-empty token comes back. The login event, the result
        // code and finish still run either way.
        MemberIn memberIn = data.toJavaObject(MemberIn.class);
        if (memberIn != null && !TextUtils.isEmpty(memberIn.getToken())) {
            MemberManager.getInstance().saveMember(memberIn.getUser());
        }
        UserStateChangeEvent event = new UserStateChangeEvent();
        event.setLogin(true);
        EventBus.getDefault().post(event);
        // Sets a preference flag that marks the main page as changed.
        PreferenceUtils.getInstance().setMainPageChanged();
        showToastWithIcon(R.string.tips_login_successful, R.drawable.ic_toast_success);
        // The result is set before finish so that it is delivered to the caller.
        setResult(RESULT_LOGGED_IN);
        finish();
    }


    @Override
    public void onStart(SHARE_MEDIA shareMedia) {

    }

    @Override
    public void onComplete(SHARE_MEDIA shareMedia, int action, Map<String, String> map) {
        // The progress dialog shown in onClick stays up until sendLoginRequest's callback
        // dismisses it.
        loginWithThirdParty(map);
    }

    @Override
    public void onError(SHARE_MEDIA shareMedia, int action, Throwable throwable) {
        // The stack trace is printed only in debug logging. The user always gets the failure
        // toast.
        if (LoggerUtils.isDebugEnabled()) {
            throwable.printStackTrace();
        }
        dismissCurrentDialog();
        showToastWithIcon(R.string.login_failed, R.drawable.ic_toast_failed);
    }

    @Override
    public void onCancel(SHARE_MEDIA shareMedia, int action) {
        // A cancelled authorization only closes the dialog and shows no message.
        dismissCurrentDialog();
    }
}
