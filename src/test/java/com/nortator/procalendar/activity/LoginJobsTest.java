/*
 * Covers login and logout from home and what home does at start for a logged-in member: email
 * login with its field checks, WeChat login through the share SDK's test hooks, logout that also
 * ends the token on the server, and token refresh with the daily reward toast. Every test clears
 * preferences after AppRun.standIn, so no member from an earlier test survives, and then launches
 * home. Clicks go through tap(), which requires every ancestor to be visible. Server state is
 * checked directly through userCode() over OkHttp, not through the app.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.umeng.UmengDeviceUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Job 9: log in and out from the home menu, token refresh and the daily-active report at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class LoginJobsTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @After
    public void noClientApps() {
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
    }

    @Test
    public void logsInWithEmailFromTheHomeMenu() throws Exception {
        AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        ActivityController<HomePageActivity> homeCtl = AppRun.launch();
        HomePageActivity home = homeCtl.get();
        tap(home.findViewById(R.id.toolbar_more));
        tap(home.popupWindow.getContentView().findViewById(R.id.pop_login));
        // The login screen is started for a result, so the request is read from the for-result
        // queue and LoginActivity is built from its intent.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        tap(login.findViewById(R.id.base_menu));
        // Three submits in order: an address without a domain dot, then a five-character password,
        // then valid input. Each toast is checked right after its own submit.
        type(login, "liming@example", "123456");
        tap(login.findViewById(R.id.base_ensure));
        assertEquals(login.getString(R.string.login_error_email), toast());
        type(login, "liming@example.com", "12345");
        tap(login.findViewById(R.id.base_ensure));
        assertEquals(login.getString(R.string.login_error_word), toast());
        type(login, "liming@example.com", "123456");
        tap(login.findViewById(R.id.base_ensure));
        assertTrue(AppRun.waitFor(login::isFinishing));
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        assertTrue(MemberManager.getInstance().isValid());
        assertEquals("李明", MemberManager.getInstance().getNickname());

        // Right after login, home shows the bare nickname; the greeting form appears only after a
        // pause and resume.
        assertEquals("李明", text(home, R.id.toolbar_nickname));
        homeCtl.pause().resume();
        assertEquals("Hi，李明", text(home, R.id.toolbar_nickname));
    }

    @Test
    public void logsInWithWeChatFromTheBoxTab() throws Exception {
        AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        HomePageActivity home = AppRun.launch().get();
        tap(home.findViewById(R.id.base_right));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // With WeChat not installed, the tap only shows a toast and leaves the login screen open.
        tap(login.findViewById(R.id.base_share));
        assertEquals(login.getString(R.string.share_uninstall_wechat), toast());

        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
        Map<String, String> profile = new HashMap<>();
        // This profile is returned by the share SDK on the next WeChat login; the stored WeChat
        // user info must keep its openid.
        profile.put("openid", "wx-openid-3");
        profile.put("expires_in", "7200000");
        profile.put("screen_name", "微信用户");
        UMShareAPI.setProfileForTest(SHARE_MEDIA.WEIXIN, profile);
        tap(login.findViewById(R.id.base_share));
        assertTrue(AppRun.waitFor(login::isFinishing));
        assertEquals("3", MemberManager.getInstance().getId());
        assertEquals("微信用户", text(home, R.id.toolbar_nickname));
        Map<?, ?> stored = JSON.parseObject(UmengDeviceUtil.getInstance().getWechatLoginUserInfo(), Map.class);
        assertEquals("wx-openid-3", stored.get("openid"));
    }

    @Test
    public void logsOutFromTheHomeMenu() throws Exception {
        AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        // The token is kept before logout so the server can be asked about it afterwards.
        String token = AppRun.login("liming@example.com", "123456").token;
        HomePageActivity home = AppRun.launch().get();
        tap(home.findViewById(R.id.toolbar_more));
        tap(home.popupWindow.getContentView().findViewById(R.id.pop_login));
        assertEquals(home.getString(R.string.already_logout), toast());
        assertFalse(MemberManager.getInstance().isValid());
        assertEquals("未登录", text(home, R.id.toolbar_nickname));
        // Polled, because the server must come to answer CODE_LOGIN_EXPIRED for the old token.
        assertTrue(AppRun.waitFor(() -> userCode(token) == ConstantApi.CODE_LOGIN_EXPIRED));
    }

    @Test
    public void refreshesAnExpiringTokenAndReportsTheDayAtStart() throws Exception {
        AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        Member member = AppRun.login("liming@example.com", "123456");
        String token = member.token;
        // expire is set to 24 * 3600 = 86400 seconds, one day, so the token looks close to running
        // out and launch must refresh it.
        MemberManager.getInstance().updateToken(new JSONObject().fluentPut("token", token)
                .fluentPut("refresh_token", member.refresh_token).fluentPut("expire", 24 * 3600));
        HomePageActivity home = AppRun.launch().get();
        assertTrue(AppRun.waitFor(() -> !token.equals(MemberManager.getInstance().getToken())));
        // After refresh, expire_sec must lie more than 6 * 24 * 3600 = 518400 seconds past now,
        // and the server must answer code 1 for the new token.
        assertTrue(MemberManager.getInstance().getMember().expire_sec > System.currentTimeMillis() / 1000 + 6 * 24 * 3600);
        assertEquals(1, userCode(MemberManager.getInstance().getToken()));
        // Polled over all shown toasts, since the reward toast may come after other start-up
        // toasts.
        assertTrue(AppRun.waitFor(() -> shown(String.format(home.getString(R.string.reward_daily_launcher), 2))));
    }

    /** Clicks, a moment after the last click, a view a person can see. */
    private static void tap(View view) throws InterruptedException {
        // Walks up the parents while they are Views; the loop stops at the first parent that is
        // not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        // Sleeps in wall-clock time; the looper clock does not move here.
        Thread.sleep(250);
        view.performClick();
    }

    private static void type(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.base_left)).setText(account);
        ((EditText) login.findViewById(R.id.base_right)).setText(password);
    }

    private static String text(HomePageActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The answer code of userUrl for this token. */
    private static int userCode(String token) {
        // Try-with-resources closes the response. The IOException becomes an AssertionError, so
        // the waitFor lambdas can call this without handling checked exceptions.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(ConstantApi.userUrl)
                .header("token", token).build()).execute()) {
            // fastjson's getIntValue yields 0 when the code field is absent, which matches neither
            // expected code.
            return JSON.parseObject(response.body().string()).getIntValue("code");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether one of the app's toasts showed this text. */
    private static boolean shown(String text) {
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (t.getView() instanceof TextView && text.contentEquals(((TextView) t.getView()).getText())) {
                return true;
            }
        }
        return false;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Falls back to ShadowToast's text of the latest toast when that toast is missing or its
        // view is not a TextView.
        return t != null && t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }
}
