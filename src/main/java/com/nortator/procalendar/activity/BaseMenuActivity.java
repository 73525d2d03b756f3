/*
 * Base for menu screens that handles account work shared by its subclasses: login and logout, the
 * popup menu, the feedback and authorization dialogs, and the checks for account activation and
 * phone binding. Member state lives in the MemberManager singleton. Each onResume calls
 * refreshUserInfo, which fetches the profile from the server when forced or when the stored member
 * is not activated or has no checked phone, and then copies the fields into the stored Member.
 * Dialogs report their outcome as integer codes through DialogResultListener, and each listener
 * picks the next step from those codes. Results from LoginActivity and AuthorizedActivity come
 * back through onActivityResult, keyed by REQUEST_LOGIN and 16061.
 */
package com.nortator.procalendar.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.listener.DialogResultListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.PackageUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.AccountActivedDialog;
import com.nortator.procalendar.dialog.ActiveRemindDialog;
import com.nortator.procalendar.dialog.AuthorizedDialog;
import com.nortator.procalendar.dialog.BindPhoneAfterActiveDialog;
import com.nortator.procalendar.dialog.BindPhoneDialog;
import com.nortator.procalendar.dialog.FeedbackDialog;
import com.nortator.procalendar.dialog.LoginDialog;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.nortator.procalendar.event.UserStateChangeEvent;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.umeng.UmengDeviceUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseMenuActivity extends BaseActivity implements View.OnClickListener {

    public static final int REQUEST_LOGIN = 3003;
    /**
     * Values passed as tipType to requireBoundAccount. showBindPhoneTip and showActiveTip compare
     * against the same literals, so the two must stay equal.
     */
    public static final String VOTE_NEWS_FROM = "vote_news";
    public static final String ENTER_MINE_FROM = "enter_mine";
    public static final String ENTER_MINE_BOX_FROM = "enter_mine_box";
    public static final String JOIN_PROJECT_FROM = "join_project";
    public static final String FILTER_PROJECT_FROM = "filter_project";
    /**
     * Holds the open popup. It is set to null on dismiss, and subclasses check it before handling
     * popup item clicks.
     */
    public PopupWindow popupWindow;
    private static final String BIND_PHONE_TAG = "bind_phone";
    /**
     * One-shot flag that makes the next refreshUserInfo fetch regardless of the member's state. It
     * is cleared as soon as the fetch starts.
     */
    public boolean forceUserRefresh = false;

    /**
     * The cache is cleared on both paths. A valid member is logged out. Otherwise LoginActivity
     * opens, and onActivityResult matches REQUEST_LOGIN with result code LoginActivity.RESULT_LOGGED_IN.
     */
    public void logout() {
        CacheUtils.deleteRecursive(this, null);
        if (MemberManager.getInstance().isValid()) {
            logoutUser();
            showToast(getResources().getString(R.string.already_logout));
        } else {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        }
    }

    /**
     * The login hint for a screen that needs a member; its login button logs out to the login page.
     */
    public void showLoginDialog(int messageRes) {
        LoginDialog loginDialog = LoginDialog.newInstance(messageRes);
        loginDialog.setListener(new DialogResultListener() {
            @Override
            public void onResult(int code) {
                if (code == -20000) {
                    logout();
                }
            }
        });
        showDialogFragment(loginDialog);
    }

    public void showOfferProjectDialog() {
        showDialogFragment(new OfferProjectDialog());
    }

    public void showFeedbackDialog() {
        FeedbackDialog fragment = new FeedbackDialog();
        // Code -20000 saves the QR code image, -10000 dismisses the current dialog, and 4500 shows
        // the copy-success toast. Any other code is ignored.
        fragment.setListener(new DialogResultListener() {
            @Override
            public void onResult(int code) {
                if (code == -20000) {
                    BaseMenuActivity.this.saveQrcodeToAlbum();
                } else if (code == -10000) {
                    BaseMenuActivity.this.dismissCurrentDialog();
                } else if (code == 4500) {
                    BaseMenuActivity.this.showToast(BaseMenuActivity.this.getResources().getString(R.string.account_copy_success));
                }
            }
        });
        showDialogFragment(fragment);
    }

    public void showAuthorizedDialog() {
        // -1 starts AuthorizedActivity without need_result. Android delivers no result for a
        // negative request code, so onActivityResult is not called.
        showAuthorizedDialog(-1);
    }

    public void showAuthorizedDialog(int requestCode) {
        AuthorizedDialog fragment = new AuthorizedDialog();
        // Only -20000 opens AuthorizedActivity. With a request code it is started with need_result,
        // and its result comes back to onActivityResult.
        fragment.setListener(code -> {
            if (code == -20000) {
                startActivityForResult(new Intent(this, AuthorizedActivity.class).putExtra("need_result", requestCode != -1), requestCode);
            }
        });
        showDialogFragment(fragment);
    }


    /**
     * On Android M and later without storage permission, the save waits for authorization under
     * code 16061, and onActivityResult calls this again once the permissions are held. Otherwise
     * the bitmap goes to the cache, and the media scanner broadcast goes out only when a path came
     * back.
     */
    private void saveQrcodeToAlbum() {
        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, permission)) {
            showAuthorizedDialog(16061);
        } else {
            String rootPath = CacheUtils.saveBitmapToCache(BitmapFactory.decodeResource(getResources(), R.drawable.ic_feedback_qrcode));
            showToast(getResources().getString(R.string.save_success));

            if (rootPath == null) return;
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(rootPath))));
        }
    }

    /**
     * showInvite shows the invite entry, and only then does pop_invite get a listener.
     * skipLogin removes the login entry and makes its divider INVISIBLE, so the divider keeps its
     * space.
     */
    public void showPopupMenu(View anchor, boolean showInvite, boolean skipLogin) {
        popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        final View contentView = LayoutInflater.from(this).inflate(getPopupMenuLayout(), null);
        contentView.findViewById(R.id.pop_login).setOnClickListener(this);
        if (skipLogin) {
            contentView.findViewById(R.id.line_login).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.pop_login).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.pop_feedback).setOnClickListener(this);
        if (showInvite) {
            contentView.findViewById(R.id.pop_invite).setOnClickListener(this);
            contentView.findViewById(R.id.line_invite).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.pop_invite).setVisibility(View.VISIBLE);
        }
        popupWindow.setContentView(contentView);
        // Focusable and outside-touchable with a transparent background, so touches outside the
        // popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Dims the window to 0.6 while the popup is open. The dismiss listener restores it to 1
        // and clears popupWindow.
        PackageUtils.setBackgroundAlpha(this, 0.6f);
        popupWindow.setOnDismissListener(() -> {
            if (popupWindow != null) {
                PackageUtils.setBackgroundAlpha(this, 1f);
                popupWindow = null;
            }
        });
        // Places the popup 120 dp left of the anchor's screen x and directly under the anchor.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - CharUtils.dipToPx(this, 120.0f), location[1] + anchor.getHeight());
    }

    /**
     * Overridable. A valid member gets the layout with the logout entry, and anyone else gets the
     * plain menu.
     */
    @LayoutRes
    public int getPopupMenuLayout() {
        if (MemberManager.getInstance().isValid()) {
            return R.layout.popup_home_menu_logout;
        }
        return R.layout.popup_home_menu;
    }

    /**
     * Sends the logout request without waiting for its answer, then clears the preferences and the
     * stored member. It then posts a UserStateChangeEvent with login false for subscribers, clears
     * the cache and deletes the WeChat OAuth grant.
     */
    public void logoutUser() {
        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        HttpRequest.post(ConstantApi.logoutUrl, requestParams, new JsonRequestCallback("退出登录"));
        PreferenceUtils.getInstance().clearAll();
        MemberManager.getInstance().clearMember();
        UserStateChangeEvent stateChangeEvent = new UserStateChangeEvent();
        stateChangeEvent.setLogin(false);
        EventBus.getDefault().post(stateChangeEvent);
        clearCache();
        UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, null);
    }


    public void clearCache() {
        CacheUtils.deleteRecursive(this, null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // Fetches when forced, or when a valid member has is_activated 0 or mobile_checked 0. For
        // example, a valid member with is_activated 1 and mobile_checked 0 triggers a fetch on
        // every resume until the server reports 1.
        if (forceUserRefresh || (MemberManager.getInstance().isValid() && (MemberManager.getInstance().getMember().is_activated == 0 || MemberManager.getInstance().getMember().mobile_checked == 0))) {
            forceUserRefresh = false;
            CacheUtils.deleteRecursive(this, null);
            RequestParams requestParams = ConstantApi.withCommonHeaders(this);
            HttpRequest.get(ConstantApi.userUrl, requestParams, new JsonRequestCallback("拉取用户信息") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    // On a successful response it copies the listed fields onto the existing
                    // Member and saves it through updateMember. Any other response leaves the
                    // stored member unchanged.
                    if (ConstantApi.isSuccess(jsonObject)) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        int isActivated = dataObj.getIntValue("is_activated");
                        int mobileChecked = dataObj.getIntValue("mobile_checked");
                        Member member = MemberManager.getInstance().getMember();
                        member.nickname = dataObj.getString("nickname");
                        member.is_activated = isActivated;
                        member.mobile_checked = mobileChecked;
                        member.qq_nickname = dataObj.getString("qq_nickname");
                        member.qq_binded = dataObj.getIntValue("qq_binded");
                        member.wechat_binded = dataObj.getIntValue("wechat_binded");
                        member.wechat_nickname = dataObj.getString("wechat_nickname");
                        member.security_level = dataObj.getString("security_level");
                        member.email_checked = dataObj.getIntValue("email_checked");
                        member.has_password = dataObj.getIntValue("has_password");
                        member.school_name = dataObj.getString("school_name");
                        member.confirm_name = dataObj.getIntValue("confirm_name");
                        MemberManager.getInstance().updateMember(member);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, and refreshUserInfo clears forceUserRefresh here.
        // The following onResume therefore fetches again only if the member is still not activated
        // or has no checked phone.
        if (requestCode == REQUEST_LOGIN && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            forceUserRefresh = true;
            refreshUserInfo();
            clearCache();
        } else if (requestCode == 16061 && EasyPermissions.hasPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            saveQrcodeToAlbum();
        }
    }

    /**
     * 验证激活/绑定手机，未通过时根据 tipType 提示不同的内容
     *
     * @param tipType 提示内容的类型
     * @return true 已激活且已绑定手机，false 否则
     */
    public boolean requireBoundAccount(String tipType) {
        // Activation is checked first, so a member who is neither activated nor bound sees only
        // the activation tip and dialog. With a known tipType a toast is shown before the dialog.
        // The method returns false whenever a dialog is shown.
        if (MemberManager.getInstance().getMember().is_activated == 1) {
            if (MemberManager.getInstance().getMember().mobile_checked == 1) {
                return true;
            } else {
                showBindPhoneTip(tipType);
                BindPhoneDialog bindPhoneDialog = new BindPhoneDialog();
                // Codes -20000 and -30000 both report success. -30000 also sets mobile_checked to
                // 1 locally and signs in again with the stored WeChat data.
                bindPhoneDialog.setListener(code -> {
                    if (code == -20000) {
                        showToastWithIcon(R.string.dialog_bind_phone_success, R.drawable.ic_toast_success);
                        refreshMobileInfo();
                    } else if (code == -30000) {
                        showToastWithIcon(R.string.dialog_bind_phone_success, R.drawable.ic_toast_success);
                        Member member = MemberManager.getInstance().getMember();
                        member.mobile_checked = 1;
                        MemberManager.getInstance().updateMember(member);
                        refreshMobileInfo();
                        loginAgainWithStoredWechat();
                    }
                });
                showDialogFragment(bindPhoneDialog);
            }
        } else {
            showActiveTip(tipType);
            showActivateRemindDialog();
        }
        return false;
    }

    public void showActivateRemindDialog() {
        // Records in preferences that the activation dialog was shown before it appears.
        PreferenceUtils.getInstance().setAccountActiveDialogShow();
        ActiveRemindDialog dialog = new ActiveRemindDialog();
        dialog.setListener(code -> {
            if (code == -10000 || code == -30000) {
                dismissCurrentDialog();
            } else if (code == -20000) {
                Member member = MemberManager.getInstance().getMember();
                member.is_activated = 1;
                MemberManager.getInstance().updateMember(member);
                if (MemberManager.getInstance().getMember().mobile_checked == 0) {
                    showBindPhoneAfterActive();
                } else {
                    new Handler().postDelayed(() -> showDialogFragment(new AccountActivedDialog()), 100);
                    refreshMobileInfo();
                }
            }
        });
        showDialogFragment(dialog);
    }

    private void showBindPhoneAfterActive() {
        BindPhoneAfterActiveDialog bindPhoneDialog = new BindPhoneAfterActiveDialog();
        // Consumes the back key, so this dialog cannot be closed with back.
        bindPhoneDialog.setOnKeyListener((dialog, keyCode, event) -> KeyEvent.KEYCODE_BACK == keyCode);
        bindPhoneDialog.setListener(code -> {
            if (code == -20000) {
                refreshMobileInfo();
                // The dialog was shown under BIND_PHONE_TAG, so this lookup finds it and closes
                // it. dismissAllowingStateLoss also works after the activity state has been saved.
                DialogFragment bindPhoneFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(BIND_PHONE_TAG);
                if (bindPhoneFragment != null) {
                    bindPhoneFragment.dismissAllowingStateLoss();
                }
                showToastWithIcon(R.string.dialog_bind_phone_success, R.drawable.ic_toast_success);
            } else if (code == -30000) {
                // The account was merged into the phone's and logged out: sign in again with the stored WeChat data.
                showToastWithIcon(R.string.dialog_bind_phone_success, R.drawable.ic_toast_success);
                refreshMobileInfo();
                loginAgainWithStoredWechat();
            } else if (code == -10000) {
                DialogFragment bindPhoneFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(BIND_PHONE_TAG);
                if (bindPhoneFragment != null) {
                    bindPhoneFragment.dismissAllowingStateLoss();
                }
            }
        });
        bindPhoneDialog.show(getSupportFragmentManager(), BIND_PHONE_TAG);
    }

    /** Signs in again with the WeChat login data stored at the last WeChat sign-in, if there is any. */
    private void loginAgainWithStoredWechat() {
        String thirdPartyWeiXinJson = UmengDeviceUtil.getInstance().getWechatLoginUserInfo();
        if (!TextUtils.isEmpty(thirdPartyWeiXinJson)) {
            // The stored JSON is parsed into a raw Map, and loginWithThirdParty reads its values
            // as strings.
            loginWithThirdParty(JSON.parseObject(thirdPartyWeiXinJson, Map.class));
        }
    }

    /**
     * Renames some stored keys for the server form: gender becomes sex, profile_image_url becomes
     * avatar, and screen_name becomes nickname. A missing key adds a null value.
     */
    private void loginWithThirdParty(Map<String, String> thirdPartUserInfo) {
        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        requestParams.addFormDataPart("openid", thirdPartUserInfo.get("openid"));
        requestParams.addFormDataPart("unionid", thirdPartUserInfo.get("unionid"));
        requestParams.addFormDataPart("expires_in", thirdPartUserInfo.get("expires_in"));
        requestParams.addFormDataPart("access_token", thirdPartUserInfo.get("access_token"));
        requestParams.addFormDataPart("refresh_token", thirdPartUserInfo.get("refresh_token"));
        requestParams.addFormDataPart("sex", thirdPartUserInfo.get("gender"));
        requestParams.addFormDataPart("city", thirdPartUserInfo.get("city"));
        requestParams.addFormDataPart("avatar", thirdPartUserInfo.get("profile_image_url"));
        requestParams.addFormDataPart("country", thirdPartUserInfo.get("country"));
        requestParams.addFormDataPart("province", thirdPartUserInfo.get("province"));
        requestParams.addFormDataPart("nickname", thirdPartUserInfo.get("screen_name"));
        HttpRequest.post(ConstantApi.wxLoginUrl, requestParams, new JsonRequestCallback("重新登录") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                BaseMenuActivity.this.dismissCurrentDialog();
                // On code 1 the member is saved only when a token came back. The method then
                // forces a profile fetch, posts login true, marks the main page changed, and calls
                // onResume directly so the subclass's resume logic runs again.
                if (jsonObject.getIntValue("code") == 1) {
                    MemberIn memberIn = jsonObject.getJSONObject("data").toJavaObject(MemberIn.class);
                    // 保存用户信息
                    if (memberIn != null && !TextUtils.isEmpty(memberIn.getToken())) {
                        MemberManager.getInstance().saveMember(memberIn.getUser());
                    }
                    BaseMenuActivity.this.forceUserRefresh = true;
                    BaseMenuActivity.this.refreshUserInfo();
                    UserStateChangeEvent stateChangeEvent = new UserStateChangeEvent();
                    stateChangeEvent.setLogin(true);
                    EventBus.getDefault().post(stateChangeEvent);
                    PreferenceUtils.getInstance().setMainPageChanged();
                    BaseMenuActivity.this.onResume();
                }
            }
        });
    }

    /**
     * Updates only mobile_checked, mobile and security_level on the stored member. Unlike
     * refreshUserInfo, it leaves the cache alone.
     */
    private void refreshMobileInfo() {
        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.userUrl, requestParams, new JsonRequestCallback("") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                if (ConstantApi.isSuccess(jsonObject)) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    int mobileChecked = dataObj.getIntValue("mobile_checked");
                    Member member = MemberManager.getInstance().getMember();
                    member.mobile_checked = mobileChecked;
                    member.mobile = dataObj.getString("mobile");
                    member.security_level = dataObj.getString("security_level");
                    MemberManager.getInstance().updateMember(member);
                }
            }
        });
    }

    /**
     * Unknown or null tipType matches no branch, because the literal's equals returns false for
     * null. dialogTextId then stays -1 and no toast is shown.
     */
    private void showBindPhoneTip(String tipType) {
        int dialogTextId = -1;
        if ("enter_mine".equals(tipType)) {
            dialogTextId = R.string.dialog_enter_mine_bindphone;
        } else if ("enter_mine_box".equals(tipType)) {
            dialogTextId = R.string.dialog_enter_mine_box_bindphone;
        } else if ("join_project".equals(tipType)) {
            dialogTextId = R.string.dialog_join_project_bindphone;
        } else if ("filter_project".equals(tipType)) {
            dialogTextId = R.string.dialog_filter_project_bindphone;
        } else if ("vote_news".equals(tipType)) {
            dialogTextId = R.string.dialog_vote_news_bindphone;
        }
        if (dialogTextId != -1) {
            showToast(dialogTextId);
        }

    }

    private void showActiveTip(String tipType) {
        int dialogTextId = -1;
        if ("enter_mine".equals(tipType)) {
            dialogTextId = R.string.dialog_enter_mine_active;
        } else if ("enter_mine_box".equals(tipType)) {
            dialogTextId = R.string.dialog_enter_mine_box_active;
        } else if ("join_project".equals(tipType)) {
            dialogTextId = R.string.dialog_join_project_active;
        } else if ("filter_project".equals(tipType)) {
            dialogTextId = R.string.dialog_filter_project_active;
        } else if ("vote_news".equals(tipType)) {
            dialogTextId = R.string.dialog_vote_news_active;
        }
        if (dialogTextId != -1) {
            showToast(dialogTextId);
        }
    }
}
