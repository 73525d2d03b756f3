/*
 * Shows and edits how the signed-in account is secured: safety grade, bound WeChat, QQ, email and
 * phone, and whether a password is set. onCreate paints the rows from the cached Member held by
 * MemberManager, then refetches the user record. Taps on the rows start bind flows. WeChat and QQ
 * go through the share SDK's platform-info request and then bindOauthAccount, email goes through a
 * chain of dialogs, and password goes through a web page. Server replies write into the shared
 * cached Member and save it with updateMember.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.baselib.utils.TextStyleUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.AccountSafeView;
import com.nortator.procalendar.customview.ImageTextView;
import com.nortator.procalendar.dialog.BindEmailDialog;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.dialog.TwoChoiceEnsureDialog;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 账号安全设置页面 1.账号安全级别 2.绑定的手机、邮箱、微信、QQ、登陆密码
 */

public class AccountSafeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the password web page; onActivityResult refreshes has_password only when
     * this code comes back with RESULT_OK.
     */
    public static final int REQUEST_RESET_PASSWORD = 872;
    /**
     * Tags passed to refreshMember to choose which fields it copies from the fresh user record;
     * any other value, such as the empty string, copies none of them.
     */
    private static final String OPERATION_PWD = "operation_pwd";
    private static final String OPERATION_EMAIL = "operation_email";

    /**
     * Value labels on the right of each row, plus the grade label; updateAccountInfo,
     * loadAccountInfo and the bind callbacks all write into them.
     */
    private AppCompatTextView pwdText, wechatText, qqText, emailText, phoneText, safeLevelText;
    /**
     * Row titles with icons; bound rows call setDrawableAndText with a null drawable, while
     * unbindQq passes ic_account_info_not_input back in.
     */
    private ImageTextView pwdItem, wechatItem, qqItem, emailItem;
    private AccountSafeView safeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.base_status_bar), 0);
        // Every view field is looked up before updateAccountInfo runs, because that method writes
        // to them and the fields are still null until assigned here.
        safeLevelText = findViewById(R.id.base_left);
        safeView = findViewById(R.id.base_right);
        RelativeLayout wechatLayout = findViewById(R.id.rl_bind_wechat);
        RelativeLayout phoneLayout = findViewById(R.id.rl_bind_phone);
        RelativeLayout emailLayout = findViewById(R.id.rl_bind_email);
        RelativeLayout qqLayout = findViewById(R.id.rl_bind_qq);
        RelativeLayout pwdLayout = findViewById(R.id.rl_bind_pwd);
        wechatText = findViewById(R.id.tv_bind_wechat);
        phoneText = findViewById(R.id.tv_bind_phone);
        emailText = findViewById(R.id.tv_bind_email);
        qqText = findViewById(R.id.tv_bind_qq);
        pwdText = findViewById(R.id.tv_bind_pwd);
        wechatItem = findViewById(R.id.itv_wechat);
        emailItem = findViewById(R.id.itv_email);
        qqItem = findViewById(R.id.itv_qq);
        pwdItem = findViewById(R.id.itv_pwd);
        // 基础信息填充
        updateAccountInfo();
        // 点击事件
        findViewById(R.id.base_cancel).setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);

        // Runs after the cached values are painted, so the page shows something at once and the
        // network reply later overwrites the grade, password and email rows.
        loadAccountInfo();
    }

    /**
     * Paints every row from the cached Member without a network call. For the grade label, "高"
     * maps to the high string, "中" to the middle string, and any other value, null included, to
     * the low string.
     */
    private void updateAccountInfo() {
        String safeLevel;
        Member member = MemberManager.getInstance().getMember();
        safeLevel = member.security_level;
        safeView.setAccountGrade(member.security_level);
        if ("高".equals(safeLevel)) {
            safeLevelText.setText(R.string.personal_account_safe_high);
        } else if ("中".equals(safeLevel)) {
            safeLevelText.setText(R.string.personal_account_safe_middle);
        } else {
            safeLevelText.setText(R.string.personal_account_safe_low);
        }
        // A bound WeChat shows its nickname in gray; otherwise the row shows the go-bind prompt.
        if (member.wechat_binded == 1) {
            wechatItem.setDrawableAndText(null, getString(R.string.personal_account_wechat));
            wechatText.setText(member.wechat_nickname);
            wechatText.setTextColor(getResources().getColor(R.color.base_gray_9e));
        } else {
            wechatText.setText(R.string.personal_account_go_bind);
        }
        // The email row has three states. A verified email shows the address in gray. An
        // unverified one with an address waiting in preferences shows the need-check text
        // formatted with that address. Otherwise the row shows the go-bind prompt.
        if (member.email_checked == 1) {
            emailItem.setDrawableAndText(null, getString(R.string.personal_account_email));
            emailText.setText(member.email);
            emailText.setTextColor(getResources().getColor(R.color.base_gray_9e));
        } else if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
            emailText.setText(String.format(getString(R.string.personal_account_email_need_check), PreferenceUtils.getInstance().getEmailVerify()));
        } else {
            emailText.setText(R.string.personal_account_go_bind);
        }
        if (!TextUtils.isEmpty(member.mobile)) {
            // Characters 3 to 6 are replaced by four asterisks, so "13812345678" shows as
            // "138****5678". StringBuilder.replace clamps the end index to the length, but the
            // mobile needs at least 3 characters.
            phoneText.setText(new StringBuilder(member.mobile).replace(3, 7, "****").toString());
            phoneText.setTextColor(getResources().getColor(R.color.base_gray_9e));
        }
        // A bound QQ shows the unbind text formatted with the QQ nickname, which bindQq then
        // treats as an unbind offer.
        if (member.qq_binded == 1) {
            qqItem.setDrawableAndText(null, getString(R.string.personal_account_qq));
            qqText.setText(String.format(getString(R.string.personal_account_unbind_qq), member.qq_nickname));
        } else {
            qqText.setText(R.string.personal_account_go_bind);
        }
        // has_password equal to 1 shows the edit-password text; any other value shows the
        // go-setting prompt.
        if (member.has_password == 1) {
            pwdItem.setDrawableAndText(null, getString(R.string.login_password));
            pwdText.setText(getString(R.string.personal_account_password_edit));
        } else {
            pwdText.setText(R.string.dialog_ensure_go_setting);
        }
    }

    /**
     * Routes row taps; the phone row only shows a toast, so the number can't be changed from this
     * page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_cancel:
                finish();
                break;
            case R.id.rl_bind_wechat:
                bindWechat();
                break;
            case R.id.rl_bind_phone:
                showToast(R.string.personal_account_phone_unbind_disabled);
                break;
            case R.id.rl_bind_email:
                bindEmail();
                break;
            case R.id.rl_bind_qq:
                bindQq();
                break;
            case R.id.rl_bind_pwd:
                resetPassword();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the share SDK first, whatever the request code, so a pending
        // WeChat or QQ authorization can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESET_PASSWORD && resultCode == RESULT_OK) {
            // OPERATION_PWD makes refreshMember copy only has_password into the cached member; it
            // does not repaint the password row, which loadAccountInfo redraws when onResume's
            // preference check passes.
            refreshMember(OPERATION_PWD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当点击去设置密码或邮箱时，设置为TRUE，在返回安全设置页面时，更新数据
        if (PreferenceUtils.getInstance().consumeAccountSafeEditEmailPwd()) {
            loadAccountInfo();
        }
    }

    /**
     * GETs the user record with the common headers and copies security_level, email_checked, email
     * and has_password into the cached member. Only the grade view, the password row and the email
     * row are repainted; safeLevelText and the WeChat, QQ and phone rows keep what
     * updateAccountInfo drew. A reply that isn't a success changes nothing.
     */
    private void loadAccountInfo() {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.userUrl, params, new JsonRequestCallback("用户信息(AccountSafe)") {
            @Override
            public void handleJson(JSONObject resultObject) {
                if (ConstantApi.isSuccess(resultObject)) {
                    JSONObject data = resultObject.getJSONObject("data");
                    Member member = MemberManager.getInstance().getMember();
                    member.security_level = data.getString("security_level");
                    member.email_checked = data.getIntValue("email_checked");
                    member.email = data.getString("email");
                    member.has_password = data.getIntValue("has_password");
                    // Saved so that later getMember calls, such as those in bindEmail and bindQq,
                    // see the refreshed email_checked and has_password.
                    MemberManager.getInstance().updateMember(member);
                    safeView.setAccountGrade(member.security_level);
                    if (member.has_password == 1) {
                        pwdItem.setDrawableAndText(null, getString(R.string.login_password));
                        pwdText.setText(getString(R.string.personal_account_password_edit));
                    } else {
                        pwdText.setText(R.string.dialog_ensure_go_setting);
                    }
                    if (member.email_checked == 1) {
                        emailItem.setDrawableAndText(null, getString(R.string.personal_account_email));
                        emailText.setText(member.email);
                        emailText.setTextColor(getResources().getColor(R.color.base_gray_9e));
                    } else if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
                        emailText.setText(String.format(getString(R.string.personal_account_email_need_check), PreferenceUtils.getInstance().getEmailVerify()));
                    } else {
                        emailText.setText(R.string.personal_account_go_bind);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share SDK instance obtained for this activity once the page is destroyed.
        UMShareAPI.get(this).release();
    }

    /* 绑定微信 */
    private void bindWechat() {
        // 已经绑定了微信，不允许在APP内解绑
        if (MemberManager.getInstance().getMember().wechat_binded == 1) {
            showToast(R.string.personal_account_wechat_unbind_disabled);
        } else {
            // WeChat authorization needs the app installed; without it only a toast is shown and
            // no progress dialog opens.
            if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                startOauth(ConstantApi.BASE_URL + "/api/user/bind_wechat", SHARE_MEDIA.WEIXIN);
            } else {
                showToast(R.string.share_uninstall_wechat);
            }
        }
    }

    /**
     * Handles a tap on the email row. A verified email can't be changed here. Otherwise the edit
     * flag is set first, so onResume refetches the record. A user who has a password then goes to
     * resendVerifyEmail. One without a password is asked to set it first, and the dialog's -20000
     * action opens the password page.
     */
    private void bindEmail() {
        if (MemberManager.getInstance().getMember().email_checked == 1) {
            showToast(R.string.personal_account_email_unbind_disabled);
        } else {
            PreferenceUtils.getInstance().setAccountSafeEditEmailPwd();
            if (MemberManager.getInstance().getMember().has_password == 1) {
                resendVerifyEmail();
            } else {
                TwoChoiceEnsureDialog twoChoiceEnsureDialog = new TwoChoiceEnsureDialog();
                twoChoiceEnsureDialog.setResourceTexts(R.string.dialog_share_project_cancel, R.string.dialog_ensure_go_setting,
                        R.string.dialog_ensure_set_password_desc, R.string.dialog_ensure_set_pwd_title, getResources().getColor(R.color.base_black33),
                        getResources().getColor(R.color.base_blue), getResources().getColor(R.color.base_black33));
                twoChoiceEnsureDialog.setListener(action -> {
                    if (action == -20000) {
                        resetPassword();
                    }
                });
                showDialogFragment(twoChoiceEnsureDialog);
            }
        }
    }

    /**
     * With a pending address in preferences, POSTs a resend request with that address and the
     * fixed app field. It then shows the verify dialog at once without waiting for the reply,
     * whose callback overrides nothing. With no pending address it asks for one through
     * showBindEmailDialog.
     */
    private void resendVerifyEmail() {
        if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
            RequestParams params = ConstantApi.withCommonHeaders(this);
            params.addFormDataPart("email", PreferenceUtils.getInstance().getEmailVerify());
            params.addFormDataPart("app", "keti");
            HttpRequest.post(ConstantApi.BASE_URL + "/api/user/resend_check_email", params, new JsonRequestCallback("发送邮箱验证码") {
            });
            showVerifyEmailDialog();
        } else {
            showBindEmailDialog();
        }
    }


    /* 点击邮箱项目，显示需要邮箱验证 */
    private void showVerifyEmailDialog() {
        TwoChoiceEnsureDialog twoChoiceEnsureDialog = new TwoChoiceEnsureDialog();
        // The blue span runs from index 6 to 6 plus the address length, so the formatted
        // description must place the address at index 6. For example, a 10-character address
        // colours indices 6 through 15, with an exclusive end of 16.
        twoChoiceEnsureDialog.setMessageTexts(R.string.dialog_verify_email_left_btn, R.string.dialog_account_actived_ensure,
                TextStyleUtils.foregroundColor(String.format(getString(R.string.dialog_verify_email_desc), PreferenceUtils.getInstance().getEmailVerify()),
                        getResources().getColor(R.color.base_blue), 6, 6 + PreferenceUtils.getInstance().getEmailVerify().length()), R.string.dialog_verify_email_title,
                getResources().getColor(R.color.base_black21), getResources().getColor(R.color.base_blue), getResources().getColor(R.color.base_black21));
        twoChoiceEnsureDialog.setListener(action -> {
            // Action -30000 reopens the bind dialog so another address can be entered.
            if (action == -30000) {
                showBindEmailDialog();
            }
            // Runs for every reported action, so the email label ends up matching whatever address
            // preferences hold at that moment.
            if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
                emailText.setText(String.format(getString(R.string.personal_account_email_need_check), PreferenceUtils.getInstance().getEmailVerify()));
            } else {
                emailText.setText(R.string.personal_account_go_bind);
            }
        });
        showDialogFragment(twoChoiceEnsureDialog);
    }

    /* 点击邮箱项目，用户可能第一次绑定，也可能重新绑定邮箱，显示绑定邮箱对话框，发送验证码到指定邮箱 */
    private void showBindEmailDialog() {
        // The bind dialog reports an action and the entered address. On -20000 it shows the
        // code-sent toast and opens the same verify prompt as showVerifyEmailDialog, built from
        // the address it was given rather than from the preference.
        BindEmailDialog bindEmailDialog = new BindEmailDialog();
        bindEmailDialog.setResultListener(new PerformItemListener<String>() {
            @Override
            public void onPerformItem(int action, String email) {
                if (action == -20000) {
                    showToast(R.string.toast_email_code_sended);
                    TwoChoiceEnsureDialog twoChoiceEnsureDialog = new TwoChoiceEnsureDialog();
                    twoChoiceEnsureDialog.setMessageTexts(R.string.dialog_verify_email_left_btn, R.string.dialog_account_actived_ensure,
                            TextStyleUtils.foregroundColor(String.format(getString(R.string.dialog_verify_email_desc), email),
                                    getResources().getColor(R.color.base_blue), 6, 6 + email.length()), R.string.dialog_verify_email_title,
                            getResources().getColor(R.color.base_black21), getResources().getColor(R.color.base_blue), getResources().getColor(R.color.base_black21));
                    twoChoiceEnsureDialog.setListener(choice -> {
                        if (choice == -30000) {
                            // Choosing -30000 here opens a new bind dialog, so the enter-address
                            // and verify prompts can loop for as long as the user keeps picking
                            // it.
                            showBindEmailDialog();
                        }
                        if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getEmailVerify())) {
                            emailText.setText(String.format(getString(R.string.personal_account_email_need_check), PreferenceUtils.getInstance().getEmailVerify()));
                        } else {
                            emailText.setText(R.string.personal_account_go_bind);
                        }
                    });
                    showDialogFragment(twoChoiceEnsureDialog);
                }
            }
        });
        showDialogFragment(bindEmailDialog);
    }

    /* 绑定QQ */
    private void bindQq() {
        // 已经绑定了QQ，在APP解绑
        if (MemberManager.getInstance().getMember().qq_binded == 1) {
            // A bound QQ can be unbound after confirmation, with the dialog's -20000 action
            // calling unbindQq. An unbound QQ goes straight to authorization, with no install
            // check, unlike WeChat.
            TwoChoiceEnsureDialog twoChoiceEnsureDialog = new TwoChoiceEnsureDialog();
            twoChoiceEnsureDialog.setResourceTexts(R.string.dialog_share_project_cancel, R.string.personal_account_ensure_unbind,
                    R.string.personal_account_unbindqq_desc, R.string.personal_account_unbindqq_title, getResources().getColor(R.color.base_black33),
                    getResources().getColor(R.color.base_blue), getResources().getColor(R.color.base_black33));
            twoChoiceEnsureDialog.setListener(action -> {
                if (action == -20000) {
                    unbindQq();
                }
            });
            showDialogFragment(twoChoiceEnsureDialog);
        } else {
            startOauth(ConstantApi.BASE_URL + "/api/user/bind_qq", SHARE_MEDIA.QQ);
        }
    }

    /* 前往设置密码 */
    private void resetPassword() {
        // Sets the edit flag so onResume refetches the record after the web page, in addition to
        // the refresh done in onActivityResult.
        PreferenceUtils.getInstance().setAccountSafeEditEmailPwd();
        Intent webviewIntent = new Intent(this, WebViewActivity.class);
        webviewIntent.putExtra("webview_title", getString(R.string.personal_account_reset_password));
        webviewIntent.putExtra("display_url", ConstantApi.BASE_URL + "/index/user/forget_password?type=reset_password");
        // Started for result under REQUEST_RESET_PASSWORD; only a RESULT_OK return triggers the
        // has_password refresh.
        startActivityForResult(webviewIntent, REQUEST_RESET_PASSWORD);
    }

    /**
     * Asks the share SDK for the platform's user info and hands it to bindOauthAccount together
     * with the bind URL. QQ below LOLLIPOP only shows a toast. The progress dialog shown here is
     * closed on error or cancel, and otherwise by bindOauthAccount's onFinish, so it stays up
     * across both the authorization and the server request.
     */
    private void startOauth(final String url, final SHARE_MEDIA media) {
        if (SHARE_MEDIA.QQ == media && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showToast(R.string.umeng_socialize_qq_version_error);
        } else {
            DefaultProgressDialog requestProgressDialog = new DefaultProgressDialog();
            requestProgressDialog.setMessage(getString(R.string.network_executing));
            showDialogFragment(requestProgressDialog);
            UMAuthListener umAuthListener = new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                    bindOauthAccount(map, url, media);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                    if (LoggerUtils.isDebugEnabled()) {
                        throwable.printStackTrace();
                    }
                    // The stack trace is printed only when debug logging is on, but the user
                    // always gets the authorize-error toast before the dialog closes.
                    showToast(R.string.umeng_socialize_authorize_error);
                    dismissCurrentDialog();
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int action) {
                    dismissCurrentDialog();
                }
            };
            UMShareAPI.get(this).getPlatformInfo(this, media, umAuthListener);
        }
    }


    /* 绑定OpenId */
    private void bindOauthAccount(final Map<String, String> info, String url, final SHARE_MEDIA media) {
        // Copies the SDK's result map into form fields, renaming gender to sex, profile_image_url
        // to avatar and screen_name to nickname; any key missing from the map gives a null value
        // from get.
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("openid", info.get("openid"));
        params.addFormDataPart("unionid", info.get("unionid"));
        params.addFormDataPart("expires_in", info.get("expires_in"));
        params.addFormDataPart("access_token", info.get("access_token"));
        params.addFormDataPart("refresh_token", info.get("refresh_token"));
        params.addFormDataPart("sex", info.get("gender"));
        params.addFormDataPart("city", info.get("city"));
        params.addFormDataPart("avatar", info.get("profile_image_url"));
        params.addFormDataPart("country", info.get("country"));
        params.addFormDataPart("province", info.get("province"));
        params.addFormDataPart("nickname", info.get("screen_name"));
        HttpRequest.post(url, params, new JsonRequestCallback("绑定第三方平台:" + media.toString()) {
            @Override
            public void handleJson(JSONObject resultObject) {
                if (ConstantApi.isSuccess(resultObject)) {
                    // Platforms are compared by their toString; any media other than QQ takes the
                    // WeChat branch and marks WeChat as bound.
                    if (media.toString().equals(SHARE_MEDIA.QQ.toString())) {
                        Member member = MemberManager.getInstance().getMember();
                        member.qq_binded = 1;
                        member.qq_nickname = info.get("screen_name");
                        MemberManager.getInstance().updateMember(member);
                        qqText.setText(String.format(getString(R.string.personal_account_unbind_qq), info.get("screen_name")));
                        qqItem.setDrawableAndText(null, "QQ");
                    } else {
                        Member member = MemberManager.getInstance().getMember();
                        member.wechat_binded = 1;
                        member.wechat_nickname = info.get("screen_name");
                        MemberManager.getInstance().updateMember(member);
                        wechatText.setText(info.get("screen_name"));
                        wechatItem.setDrawableAndText(null, getString(R.string.personal_account_wechat));
                    }
                    // An empty operation tag makes refreshMember redraw only the grade view and
                    // save the member again without copying any fields.
                    refreshMember("");
                    showToast(getString(R.string.personal_account_bind_success));
                } else {
                    // When the server refuses the bind, the SDK authorization for this platform is
                    // deleted, as it is on network failure. The server message is shown only when
                    // it is not empty.
                    UMShareAPI.get(AccountSafeActivity.this).deleteOauth(AccountSafeActivity.this, media, null);
                    if (!TextUtils.isEmpty(resultObject.getString("message"))) {
                        showToast(resultObject.getString("message"));
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, String errmsg) {
                UMShareAPI.get(AccountSafeActivity.this).deleteOauth(AccountSafeActivity.this, media, null);
                showToast(R.string.network_server_failure);
            }

            // Closes the progress dialog that startOauth opened before authorization began.
            @Override
            public void onFinish() {
                dismissCurrentDialog();
            }
        });
    }


    /* 解绑QQ */
    private void unbindQq() {
        // POSTs the unbind request with only the common headers, and no QQ identifiers in the
        // body.
        HttpRequest.post(ConstantApi.BASE_URL + "/api/user/unbind_qq", ConstantApi.withCommonHeaders(this), new JsonRequestCallback("解绑QQ") {
            @Override
            public void handleJson(JSONObject resultObject) {
                if (!ConstantApi.isSuccess(resultObject)) {
                    // A refused unbind leaves QQ bound; the server's message says why.
                    showToast(resultObject.getString("message"));
                    return;
                }
                // On success the row is reset to its unbound icon and go-bind text. The cached
                // member loses its QQ binding and nickname, so a later tap in bindQq starts
                // authorization again.
                refreshMember("");
                qqItem.setDrawableAndText(R.drawable.ic_account_info_not_input, getString(R.string.personal_account_qq));
                qqText.setText(R.string.personal_account_go_bind);
                Member member = MemberManager.getInstance().getMember();
                member.qq_binded = 0;
                member.qq_nickname = "";
                MemberManager.getInstance().updateMember(member);
                showToast(getString(R.string.personal_account_unbind_success));
            }

            // On network failure the share SDK's QQ authorization is deleted, while the row and
            // the cached member still show QQ as bound.
            @Override
            public void onFailure(int responseCode, String errmsg) {
                UMShareAPI.get(AccountSafeActivity.this).deleteOauth(AccountSafeActivity.this, SHARE_MEDIA.QQ, null);
            }
        });
    }

    /* 刷新MEMBER */
    private void refreshMember(String operation) {
        // Refetches the user record after a bind, unbind or password change. The fresh grade is
        // always drawn into safeView, but it is not copied into member.security_level, and
        // safeLevelText is left alone. OPERATION_PWD copies has_password and OPERATION_EMAIL
        // copies email_checked and email. The cached member is saved in either case, and a reply
        // that isn't a success leaves everything unchanged.
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.userUrl, params, new JsonRequestCallback("") {
            @Override
            public void handleJson(JSONObject resultObject) {
                if (ConstantApi.isSuccess(resultObject)) {
                    JSONObject data = resultObject.getJSONObject("data");
                    safeView.setAccountGrade(data.getString("security_level"));
                    Member member = MemberManager.getInstance().getMember();
                    if (OPERATION_PWD.equals(operation)) {
                        member.has_password = data.getIntValue("has_password");
                    }
                    if (OPERATION_EMAIL.equals(operation)) {
                        member.email_checked = data.getIntValue("email_checked");
                        member.email = data.getString("email");
                    }
                    MemberManager.getInstance().updateMember(member);
                }
            }
        });
    }
}
