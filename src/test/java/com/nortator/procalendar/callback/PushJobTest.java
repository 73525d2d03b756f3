package com.nortator.procalendar.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.activity.MineInviteCodeActivity;
import com.nortator.procalendar.activity.ProjectDetailShareActivity;
import com.nortator.procalendar.activity.SystemPushActivity;
import com.nortator.standin.ApiStandIn;
import com.nortator.umeng.UmengDeviceUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job: push. The device token from registration reaches the API; a delivered message's notification opens the
 * detail or the invite codes; a vendor-channel click opens the detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class PushJobTest {

    /**
     * JUnit runs this after each test whether it passed or failed, so AppRun.quiet still runs when
     * an assertion above throws.
     */
    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void pushTokenIsSentAndMessagesOpenTheirScreens() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // The token is filled in asynchronously, so the test polls for it; assertTrue fails the
        // test if waitFor returns false.
        assertTrue(AppRun.waitFor(() -> !UmengDeviceUtil.getInstance().getDeviceToken().isEmpty()));
        ActivityController<HomePageActivity> home = AppRun.launch();
        // Back from the background (AppStateMonitor's activity count outlives a Robolectric test: its mark is set here).
        home.pause().stop();
        PreferenceUtils.getInstance().setAppBackStage();
        home.restart().start().resume();
        assertTrue(AppRun.waitFor(() -> UmengDeviceUtil.getInstance().getDeviceToken().equals(sentToken(standIn))));

        // For web_url "subject/detail/2", the click must open the project detail with has_message
        // true, and the 2 from the path must come back as project_id "2".
        Intent detail = clickIntent(app, "subject/detail/2");
        assertEquals(ProjectDetailShareActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("has_message", false));
        assertEquals("2", detail.getStringExtra("project_id"));
        assertEquals(MineInviteCodeActivity.class.getName(), clickIntent(app, "invite_code_lists").getComponent().getClassName());
        // a target the app has no screen for opens the app
        assertEquals(HomePageActivity.class.getName(), clickIntent(app, "subject/list").getComponent().getClassName());

        // A vendor click carries the whole message as JSON text in "body". This one has no extra
        // object, and its body text "3" is what must come out as project_id.
        Intent vendorClick = new Intent(app, SystemPushActivity.class)
                .putExtra("body", "{\"display_type\":\"notification\",\"body\":{\"title\":\"课题提醒\",\"text\":\"3\"}}");
        // setup() runs onCreate, where a non-null "body" extra is handed to onMessage; the
        // activity then has to finish on its own, which the next line waits for.
        SystemPushActivity push = Robolectric.buildActivity(SystemPushActivity.class, vendorClick).setup().get();
        assertTrue(AppRun.waitFor(push::isFinishing));
        // This is the Intent the activity asked to start, as recorded by Robolectric rather than
        // launched.
        Intent fromVendor = shadowOf(push).getNextStartedActivity();
        assertEquals(ProjectDetailShareActivity.class.getName(), fromVendor.getComponent().getClassName());
        assertEquals("3", fromVendor.getStringExtra("project_id"));
    }

    /** The Intent that the notification of an "open_native" message, delivered to the app's handler, opens. */
    private static Intent clickIntent(Context context, String webUrl) throws Exception {
        // Built with org.json because UMessage takes an org.json.JSONObject; the fully qualified
        // name avoids a clash with the fastjson JSONObject imported above.
        org.json.JSONObject message = new org.json.JSONObject().put("display_type", "notification")
                .put("body", new org.json.JSONObject().put("title", "课题日历").put("text", "有新消息"))
                .put("extra", new org.json.JSONObject().put("action", "open_native").put("web_url", webUrl));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the size check below counts only the one this message
        // produces; each notification gets its own id, so old ones would otherwise pile up.
        notifications.cancelAll();
        // Goes through whatever handler PushAgent holds at this point, so the click target comes
        // from that handler's own notification and click handling.
        PushAgent.getInstance(context).getMessageHandler().handleMessage(context, new UMessage(message));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // A handler that shows no notification, or more than one, for this message fails here.
        assertEquals(1, shown.size());
        // Robolectric returns the Intent wrapped in the PendingIntent without sending it, so no
        // activity is started by this call.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    /** The device token the stand-in holds for user 1, read from its state. */
    private static String sentToken(ApiStandIn standIn) {
        try {
            // Reads ApiStandIn's private field db by reflection. If the field is renamed, the
            // NoSuchFieldException is rethrown as an AssertionError and fails the test.
            Field db = ApiStandIn.class.getDeclaredField("db");
            db.setAccessible(true);
            synchronized (standIn) {
                // Takes the first entry of "users". fastjson's getString gives null when
                // device_token is absent, and null never equals a real token.
                return ((JSONObject) db.get(standIn)).getJSONArray("users").getJSONObject(0).getString("device_token");
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
