/*
 * Drives the account screens end to end against ApiStandIn. Each test calls start, which resets
 * the server and process state, clears preferences and optionally signs in; home then launches the
 * home page and waits for the update offer. Taps go through tap, which checks that the view is
 * enabled and fully visible, and dialogs are fetched with dialog, which waits until one is shown
 * with its view. Results are checked both on screen and on the server through user(), so a change
 * made only locally would fail.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.ActiveRemindDialog;
import com.nortator.procalendar.dialog.BindEmailDialog;
import com.nortator.procalendar.dialog.BindPhoneAfterActiveDialog;
import com.nortator.procalendar.dialog.BindPhoneDialog;
import com.nortator.procalendar.dialog.TwoChoiceEnsureDialog;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.standin.ApiStandIn;
import com.nortator.umeng.UmengDeviceUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Jobs 10-12: activation and phone binding at the home page's bound-account gate; personal info from the mine
 * toolbar, account safety, email binding and the school.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class AccountJobsTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    /**
     * Marks both apps absent again, so a test that installed them leaves no trace for the next
     * one.
     */
    @After
    public void noClientApps() {
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.QQ, false);
    }

    @Test
    public void activatesWithAnInviteCodeAtTheGate() throws Exception {
        start("wangfang@example.com");
        HomePageActivity home = home();
        // On this account, opening the mine tab is stopped by the activation dialog.
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        // A three-character code fails locally: the tip is set at once, without waiting for a
        // request.
        type(active, R.id.invite_code_input, "A1B");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertEquals(home.getString(R.string.dialog_account_active_code_error), text(active, R.id.dialog_tip));
        // A four-character code passes the local check, so the tip now comes from the server's
        // refusal.
        type(active, R.id.invite_code_input, "ZZZZ");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertTrue(AppRun.waitFor(() -> "邀请码无效或已被使用".equals(text(active, R.id.dialog_tip))));
        type(active, R.id.invite_code_input, "A1B2");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        // A valid code moves on to the phone-binding dialog, which dialog waits for.
        dialog(home, BindPhoneAfterActiveDialog.class);
        assertEquals(1, MemberManager.getInstance().getMember().is_activated);
        // Activation is checked both in the app's member and on the server.
        assertEquals(1, user().getIntValue("is_activated"));
    }

    @Test
    public void activationOnAnExpiredLoginLogsOut() throws Exception {
        ApiStandIn standIn = start("wangfang@example.com");
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        // Resetting the server drops the session this login made, so the next request is answered
        // as an expired login.
        standIn.reset();
        type(active, R.id.invite_code_input, "A1B2");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        // The app reacts by clearing the member, then showing the logged-out name and the
        // login-expired toast.
        assertTrue(AppRun.waitFor(() -> !MemberManager.getInstance().isValid()));
        assertEquals("未登录", text(home, R.id.toolbar_nickname));
        assertEquals(home.getString(R.string.login_state_expire), toast());
    }

    @Test
    public void bindsThePhoneOfAWeChatAccountAndLogsInAgainAfterTheMerge() throws Exception {
        ApiStandIn standIn = start(null);
        // Signs in by WeChat as user 3, so that the mine tab opens BindPhoneDialog for this
        // account.
        wxLogin("wx-openid-3");
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        BindPhoneDialog bind = dialog(home, BindPhoneDialog.class);
        type(bind, R.id.dialog_top, "13800000001");
        tap(bind.getView().findViewById(R.id.dialog_right));
        // Asking for a code starts a 60-second countdown on the same button.
        assertTrue(AppRun.waitFor(() -> "60s后重新获取".equals(text(bind, R.id.dialog_right))));
        // One second of looper time moves the countdown on by one and keeps the button disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重新获取", text(bind, R.id.dialog_right));
        assertFalse(bind.getView().findViewById(R.id.dialog_right).isEnabled());
        // getLastSmsCode returns the code the server last issued.
        type(bind, R.id.dialog_left, standIn.getLastSmsCode());
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        // Binding merges the WeChat account into the phone's account and the app logs in again, so
        // the stored nickname changes to that account's.
        assertTrue(AppRun.waitFor(() -> "李明".equals(MemberManager.getInstance().getNickname())));
        assertTrue(AppRun.waitFor(() -> MemberManager.getInstance().getMember().mobile_checked == 1));
        // The merged account on the server now has WeChat bound.
        assertEquals(1, user().getIntValue("wechat_binded"));
    }

    @Test
    public void aNewWeChatAccountActivatedThenMergedIntoItsPhonesAccountLogsInAgain() throws Exception {
        ApiStandIn standIn = start(null);
        // An unknown openid signs in as a new account, which still needs activating.
        wxLogin("wx-openid-new");
        HomePageActivity home = home();
        // Activates with a valid code, then asks for a code for a phone that already has an
        // account.
        BindPhoneAfterActiveDialog bind = activateAndAskACode(home, standIn, "A1B2", "13900000004");
        type(bind, R.id.dialog_left, standIn.getLastSmsCode());
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        assertTrue(AppRun.waitFor(() -> "赵磊".equals(MemberManager.getInstance().getNickname())));
        assertEquals(home.getString(R.string.dialog_bind_phone_success), toast());
        // The toolbar picks up the new member as well, not only MemberManager.
        assertTrue(AppRun.waitFor(() -> text(home, R.id.toolbar_nickname).contains("赵磊")));
        assertEquals(1, user().getIntValue("wechat_binded"));
    }

    @Test
    public void aPhoneOfAnotherAccountOffersTheReLoginLink() throws Exception {
        // A password account this time, so a phone that belongs to another account cannot be
        // merged in.
        ApiStandIn standIn = start("wangfang@example.com");
        HomePageActivity home = home();
        BindPhoneAfterActiveDialog bind = activateAndAskACode(home, standIn, "C3D4", "13900000004");
        // Types 1111 if the issued code is 0000 and 0000 otherwise, so the code is surely wrong.
        type(bind, R.id.dialog_left, "0000".equals(standIn.getLastSmsCode()) ? "1111" : "0000");
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        // A wrong code keeps the dialog open with the server's error tip.
        assertTrue(AppRun.waitFor(() -> "验证码错误".equals(text(bind, R.id.dialog_tip))));
        type(bind, R.id.dialog_left, standIn.getLastSmsCode());
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        TextView link = bind.getView().findViewById(R.id.tv_back_login);
        // The right code is refused because the phone is bound elsewhere, and the re-login link
        // appears.
        assertTrue(AppRun.waitFor(() -> link.getVisibility() == View.VISIBLE));
        assertEquals("该手机号已绑定其他账号", text(bind, R.id.dialog_tip));
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Following the link's clickable span logs out and opens LoginActivity.
        assertFalse(MemberManager.getInstance().isValid());
        // next builds the started LoginActivity, whose base frame must be showing.
        assertTrue(next(home, LoginActivity.class).findViewById(R.id.base_frame).isShown());
    }

    @Test
    public void bindsAnEmail() throws Exception {
        start("13900000004");
        AccountSafeActivity safe = accountSafe();
        tap(safe.findViewById(R.id.rl_bind_email));
        BindEmailDialog bind = dialog(safe, BindEmailDialog.class);
        EditText email = bind.getView().findViewById(R.id.base_center);
        // An address with no dot after the @ fails the local check, so the toast is checked
        // without waiting.
        email.setText("zhaolei@example");
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        assertEquals("请输入正确的邮箱", toast());
        // A well-formed address that another account already uses is refused by the server.
        email.setText("liming@example.com");
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        assertTrue(AppRun.waitFor(() -> "该邮箱已被其他账号使用".equals(toast())));
        // Surrounding spaces are trimmed: neither the pending address in preferences nor the
        // server's record has them.
        email.setText(" zhaolei@example.com ");
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        // Success sends a verification code by mail and opens the confirm dialog.
        TwoChoiceEnsureDialog verify = dialog(safe, TwoChoiceEnsureDialog.class);
        assertEquals(safe.getString(R.string.toast_email_code_sended), toast());
        assertEquals("zhaolei@example.com", PreferenceUtils.getInstance().getEmailVerify());
        assertEquals("zhaolei@example.com", user().getString("email"));
        // Closing the dialog leaves the address shown as awaiting verification.
        tap(verify.getView().findViewById(R.id.dialog_right));
        assertEquals("zhaolei@example.com（待验证）", text(safe, R.id.tv_bind_email));
    }

    @Test
    public void personalInfoLeadsToAccountSafetyAndSchool() throws Exception {
        start("liming@example.com");
        // Keeps the controller, not only the activity, so that the page can be paused and resumed
        // later.
        ActivityController<PersonalInfoActivity> infoCtl = personalInfo();
        PersonalInfoActivity info = infoCtl.get();
        assertEquals("李明", text(info, R.id.personal_nickname));
        assertEquals("北京大学", text(info, R.id.personal_school));
        tap(info.findViewById(R.id.rl_personal_account_safe));
        // This account's safety level is shown as high.
        assertEquals("安全等级：高", text(next(info, AccountSafeActivity.class), R.id.base_left));
        tap(info.findViewById(R.id.rl_personal_school));
        EditWorkSiteActivity site = next(info, EditWorkSiteActivity.class);
        // Row 3 of the five schools is chosen; coming from personal info, the choice just finishes
        // the page.
        chooseSchool(site, 3);
        // No further page opens after the choice, unlike the subscription route at the end of this
        // class.
        assertNull(shadowOf(site).getNextStartedActivity());
        // Pausing and resuming lets the page show the chosen school.
        infoCtl.pause().resume();
        assertEquals("浙江大学", text(info, R.id.personal_school));
    }

    @Test
    public void accountSafetyBindsWeChatAndQqAndOpensThePasswordPage() throws Exception {
        start("13900000004");
        AccountSafeActivity safe = accountSafe();
        // This account rates medium, and its phone number is shown masked in the middle.
        assertEquals("安全等级：中", text(safe, R.id.base_left));
        assertEquals("139****0004", text(safe, R.id.tv_bind_phone));
        // Neither app is installed at first, so binding WeChat only shows a toast.
        tap(safe.findViewById(R.id.rl_bind_wechat));
        assertEquals(safe.getString(R.string.share_uninstall_wechat), toast());
        // Marks WeChat installed and sets the profile its authorisation returns.
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
        UMShareAPI.setProfileForTest(SHARE_MEDIA.WEIXIN, profile("wx-openid-4", "赵磊微信"));
        tap(safe.findViewById(R.id.rl_bind_wechat));
        // The row shows the profile's screen name once the server has bound the openid.
        assertTrue(AppRun.waitFor(() -> "赵磊微信".equals(text(safe, R.id.tv_bind_wechat))));
        assertEquals(1, user().getIntValue("wechat_binded"));

        UMShareAPI.setInstalledForTest(SHARE_MEDIA.QQ, true);
        UMShareAPI.setProfileForTest(SHARE_MEDIA.QQ, profile("qq-openid-4", "赵磊QQ"));
        // QQ binds the same way; its row then shows the name with an unbind suffix.
        tap(safe.findViewById(R.id.rl_bind_qq));
        assertTrue(AppRun.waitFor(() -> "赵磊QQ（解绑）".equals(text(safe, R.id.tv_bind_qq))));
        // Keeps the real token to put back after the refused unbind.
        String token = MemberManager.getInstance().getToken();
        MemberManager.getInstance().getMember().token = "ended"; // a session the server has ended refuses the unbind
        tap(safe.findViewById(R.id.rl_bind_qq));
        // Confirms the unbind in the two-choice dialog.
        tap(dialog(safe, TwoChoiceEnsureDialog.class).getView().findViewById(R.id.dialog_right));
        assertTrue(AppRun.waitFor(() -> "登录已过期，请重新登录".equals(toast())));
        // The refusal leaves both the row and the member's qq_binded untouched.
        assertEquals("赵磊QQ（解绑）", text(safe, R.id.tv_bind_qq));
        assertEquals(1, MemberManager.getInstance().getMember().qq_binded);
        MemberManager.getInstance().getMember().token = token;
        tap(safe.findViewById(R.id.rl_bind_qq));
        tap(dialog(safe, TwoChoiceEnsureDialog.class).getView().findViewById(R.id.dialog_right));
        // With the real token back, the unbind goes through and the row offers binding again.
        assertTrue(AppRun.waitFor(() -> "去绑定".equals(text(safe, R.id.tv_bind_qq))));
        assertEquals(0, user().getIntValue("qq_binded"));

        tap(safe.findViewById(R.id.rl_bind_pwd));
        // peek keeps the intent for receiveResult below, while next then takes it off the queue.
        Intent page = shadowOf(safe).peekNextStartedActivity();
        assertEquals("设置密码", next(safe, WebViewActivity.class).titleView.getText().toString());
        // Cleared locally, so the reload that follows the result must bring has_password 1 back
        // from the server.
        MemberManager.getInstance().getMember().has_password = 0;
        shadowOf(safe).receiveResult(page, Activity.RESULT_OK, null);
        assertTrue(AppRun.waitFor(() -> MemberManager.getInstance().getMember().has_password == 1));
    }

    @Test
    public void aSchoolChosenBeforeSubscribingGoesOnToSubscriptions() throws Exception {
        start("13900000004");
        // An empty school in the local member makes the subscription entry ask for a school first.
        MemberManager.getInstance().getMember().school_name = "";
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        // The mine page must be showing before its subscription entry can be tapped.
        assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.mine_toolbar).getVisibility() == View.VISIBLE));
        tap(home.findViewById(R.id.mine_ll_subscribe_project));
        // Accepts the prompt to choose a school.
        tap(dialog(home, TwoChoiceEnsureDialog.class).getView().findViewById(R.id.dialog_right));
        EditWorkSiteActivity site = next(home, EditWorkSiteActivity.class);
        chooseSchool(site, 0);
        assertEquals("北京大学", user().getString("school_name"));
        // Coming this way, choosing the school goes on to SubscribePushActivity.
        assertEquals(SubscribePushActivity.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Every test begins here: fresh server data and process state, cleared preferences so that no
     * flag from an earlier test opens a dialog, then an optional password login.
     */
    private static ApiStandIn start(String account) throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        if (account != null) {
            AppRun.login(account, "123456");
        }
        return standIn;
    }

    /** At the mine tab's gate: activates with the invite code, then asks the bind dialog for an SMS code. */
    private static BindPhoneAfterActiveDialog activateAndAskACode(HomePageActivity home, ApiStandIn standIn,
            String inviteCode, String mobile) throws Exception {
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        type(active, R.id.invite_code_input, inviteCode);
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        BindPhoneAfterActiveDialog bind = dialog(home, BindPhoneAfterActiveDialog.class);
        type(bind, R.id.dialog_top, mobile);
        tap(bind.getView().findViewById(R.id.dialog_right));
        assertTrue(AppRun.waitFor(() -> standIn.getLastSmsCode() != null));
        return bind;
    }

    /** Signs in by WeChat (user 3's openid, or a new one) and keeps the WeChat data, as LoginActivity does. */
    private static void wxLogin(String openid) throws Exception {
        FormBody form = new FormBody.Builder().add("openid", openid).build();
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(ConstantApi.wxLoginUrl).post(form).build()).execute()) {
            JSONObject data = JSON.parseObject(response.body().string()).getJSONObject("data");
            MemberManager.getInstance().saveMember(data.toJavaObject(MemberIn.class).getUser());
        }
        // Stores the openid as JSON where the app keeps the WeChat login data it uses to sign in
        // again after a merge.
        UmengDeviceUtil.getInstance().setWechatLoginUserInfo("{\"openid\":\"" + openid + "\"}");
    }

    /** The signed-in user as the stand-in has it. */
    private static JSONObject user() {
        // Reads the account straight from the server with the member's token, on a new client that
        // has no cache.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(ConstantApi.userUrl)
                .header("token", MemberManager.getInstance().getToken()).build()).execute()) {
            return JSON.parseObject(response.body().string()).getJSONObject("data");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static HomePageActivity home() throws Exception {
        // Waits for the update offer first, so that it cannot later replace a dialog the test is
        // using.
        return AppRun.updateOffered(AppRun.launch().get());
    }

    /** From the start: the mine tab, then its toolbar. */
    private static ActivityController<PersonalInfoActivity> personalInfo() throws Exception {
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        // The toolbar can be tapped only once the mine page shows it.
        assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.mine_toolbar).getVisibility() == View.VISIBLE));
        tap(home.findViewById(R.id.mine_toolbar));
        // Robolectric records started activities without running them, so the intent the home page
        // sent is built here.
        return Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static AccountSafeActivity accountSafe() throws Exception {
        PersonalInfoActivity info = personalInfo().get();
        tap(info.findViewById(R.id.rl_personal_account_safe));
        return next(info, AccountSafeActivity.class);
    }

    /** Waits for the stand-in's five schools and taps one. */
    private static void chooseSchool(EditWorkSiteActivity site, int row) throws Exception {
        ViewGroup list = site.findViewById(R.id.base_recycler);
        // Waits until all five rows are laid out before tapping one.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(list, R.id.adapter_item_textview).size() == 5));
        tap(list.getChildAt(row).findViewById(R.id.adapter_item_textview));
        // Choosing a school ends with the page finishing.
        assertTrue(AppRun.waitFor(site::isFinishing));
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent off the queue, checks its target and builds that activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Map<String, String> profile(String openid, String name) {
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", openid);
        profile.put("screen_name", name);
        return profile;
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) throws Exception {
        // A dialog that is being removed, or one whose view is not created yet, is not taken; the
        // assertion below checks the outcome of the wait.
        AppRun.waitFor(() -> AppRun.dialog(activity, type) != null && !AppRun.dialog(activity, type).isRemoving()
                && AppRun.dialog(activity, type).getView() != null);
        assertNotNull(type.getSimpleName(), AppRun.dialog(activity, type));
        return AppRun.dialog(activity, type);
    }

    /** Clicks, a moment after the last click, a view a person can see and use. */
    private static void tap(View view) throws InterruptedException {
        // Refuses to click what a person could not: a disabled view or one with any hidden
        // ancestor.
        assertTrue(view.isEnabled());
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        // Each click comes at least 250 ms of real time after the one before.
        Thread.sleep(250);
        view.performClick();
    }

    private static void type(Fragment dialog, int id, String text) {
        EditText edit = dialog.getView().findViewById(id);
        // Focus comes first, as when a person taps into the field before typing.
        edit.requestFocus();
        edit.setText(text);
    }

    private static String text(Fragment dialog, int id) {
        return text(dialog.getView(), id);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts with their own TextView are read from it; others by the text ShadowToast
        // recorded.
        return t != null && t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }
}
