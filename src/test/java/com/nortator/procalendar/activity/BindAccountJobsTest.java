package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.BuildConfig;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.ActiveRemindDialog;
import com.nortator.procalendar.dialog.BindPhoneAfterActiveDialog;
import com.nortator.procalendar.dialog.BindPhoneDialog;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.standin.ApiStandIn;
import com.nortator.umeng.UmengDeviceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Jobs 10 and 11: activation with an invite code and binding a phone, from the bound-account gate of the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class BindAccountJobsTest {

    @Test
    public void activatesWithAnInviteCodeAtTheGate() throws Exception {
        AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        AppRun.login("wangfang@example.com", "123456");
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        type(active, R.id.invite_code_input, "A1B");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertEquals(home.getString(R.string.dialog_account_active_code_error), text(active, R.id.dialog_tip));
        type(active, R.id.invite_code_input, "ZZZZ");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertTrue(AppRun.waitFor(() -> "邀请码无效或已被使用".equals(text(active, R.id.dialog_tip))));
        type(active, R.id.invite_code_input, "A1B2");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertNotNull(dialog(home, BindPhoneAfterActiveDialog.class));
        assertEquals(1, MemberManager.getInstance().getMember().is_activated);
        assertEquals(1, user(MemberManager.getInstance().getToken()).getIntValue("is_activated"));
    }

    @Test
    public void bindsThePhoneOfAWeChatAccountAndLogsInAgainAfterTheMerge() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        wxLogin();
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        BindPhoneDialog bind = dialog(home, BindPhoneDialog.class);
        type(bind, R.id.dialog_top, "13800000001");
        tap(bind.getView().findViewById(R.id.dialog_right));
        assertTrue(AppRun.waitFor(() -> "60s后重新获取".equals(text(bind, R.id.dialog_right))));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重新获取", text(bind, R.id.dialog_right));
        assertFalse(bind.getView().findViewById(R.id.dialog_right).isEnabled());
        type(bind, R.id.dialog_left, standIn.getLastSmsCode());
        Thread.sleep(250);
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        assertTrue(AppRun.waitFor(() -> "1".equals(MemberManager.getInstance().getId())));
        assertEquals("李明", MemberManager.getInstance().getNickname());
        assertTrue(AppRun.waitFor(() -> MemberManager.getInstance().getMember().mobile_checked == 1));
        assertEquals(1, user(MemberManager.getInstance().getToken()).getIntValue("wechat_binded"));
    }

    @Test
    public void activationOnAnExpiredLoginLogsOut() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        AppRun.login("wangfang@example.com", "123456");
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        standIn.reset();
        type(active, R.id.invite_code_input, "A1B2");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        assertTrue(AppRun.waitFor(() -> !MemberManager.getInstance().isValid()));
        assertEquals("未登录", ((TextView) home.findViewById(R.id.toolbar_nickname)).getText().toString());
        assertEquals(home.getString(R.string.login_state_expire), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneOfAnotherAccountOffersTheReLoginLink() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        PreferenceUtils.getInstance().clearAll();
        AppRun.login("wangfang@example.com", "123456");
        HomePageActivity home = home();
        tap(home.findViewById(R.id.ll_mine));
        ActiveRemindDialog active = dialog(home, ActiveRemindDialog.class);
        type(active, R.id.invite_code_input, "C3D4");
        tap(active.getView().findViewById(R.id.rl_active_fakebtn));
        BindPhoneAfterActiveDialog bind = dialog(home, BindPhoneAfterActiveDialog.class);
        type(bind, R.id.dialog_top, "13900000004");
        tap(bind.getView().findViewById(R.id.dialog_right));
        assertTrue(AppRun.waitFor(() -> standIn.getLastSmsCode() != null));
        type(bind, R.id.dialog_left, "0000".equals(standIn.getLastSmsCode()) ? "1111" : "0000");
        Thread.sleep(250);
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        assertTrue(AppRun.waitFor(() -> "验证码错误".equals(text(bind, R.id.dialog_tip))));
        type(bind, R.id.dialog_left, standIn.getLastSmsCode());
        Thread.sleep(250);
        tap(bind.getView().findViewById(R.id.dialog_bottom));
        TextView link = bind.getView().findViewById(R.id.tv_back_login);
        assertTrue(AppRun.waitFor(() -> link.getVisibility() == View.VISIBLE));
        assertEquals("该手机号已绑定其他账号", text(bind, R.id.dialog_tip));
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertFalse(MemberManager.getInstance().isValid());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_USE_MOBILE_LOGIN, false));
    }

    /** Signs in with the WeChat-only user 3 and keeps its WeChat data, as LoginActivity does. */
    private static void wxLogin() throws Exception {
        FormBody form = new FormBody.Builder().add("openid", "wx-openid-3").add("nickname", "微信用户").build();
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(ConstantApi.wxLoginUrl).post(form).build()).execute()) {
            JSONObject data = JSON.parseObject(response.body().string()).getJSONObject("data");
            MemberManager.getInstance().saveMember(data.toJavaObject(MemberIn.class).getUser());
        }
        UmengDeviceUtil.getInstance().setWechatLoginUserInfo("{\"openid\":\"wx-openid-3\",\"screen_name\":\"微信用户\"}");
    }

    private static JSONObject user(String token) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(ConstantApi.userUrl)
                .header("token", token).build()).execute()) {
            return JSON.parseObject(response.body().string()).getJSONObject("data");
        }
    }

    private static HomePageActivity home() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(HomePageActivity.class, launch).setup().get();
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) throws Exception {
        Fragment[] found = new Fragment[1];
        AppRun.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        assertNotNull(type.getSimpleName(), found[0]);
        return type.cast(found[0]);
    }

    /** Clicks a view a person can see and use: it is enabled, it and its parents are shown. */
    private static void tap(View view) {
        assertTrue(view.isEnabled());
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        view.performClick();
    }

    private static void type(Fragment dialog, int id, String text) {
        EditText edit = dialog.getView().findViewById(id);
        edit.requestFocus();
        edit.setText(text);
    }

    private static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
