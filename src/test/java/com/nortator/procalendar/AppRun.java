/*
 * Shared test plumbing for whole-app Robolectric tests. standIn() must come first in each test: on
 * its first call it starts the ApiStandIn server and points the procalendar.api.base property at
 * it before ConstantApi is loaded, and on every call it resets the server's data and re-points
 * leftover process-wide state at the current Application. After that, launch, login and the
 * waiting helpers drive the app, and quiet belongs in an @After so that no network answer lands in
 * the next test.
 */
package com.nortator.procalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.dialog.AppUpdateDialog;
import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.standin.ApiStandIn;
import com.nortator.umeng.UmengDeviceUtil;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.finalteam.okhttpfinal.OkHttpFinal;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the app against the API stand-in: one stand-in per Robolectric sandbox, started before the app first reads
 * its base-URL setting, and helpers that let the main looper run while answers arrive.
 */
public final class AppRun {
    /**
     * One server per sandbox, kept across tests because ConstantApi's base URL is fixed at the
     * first load and cannot follow a new port.
     */
    private static ApiStandIn standIn;

    private AppRun() {
    }

    /** The stand-in, back at its starting data. */
    public static synchronized ApiStandIn standIn() throws Exception {
        // Later calls reset the data instead of starting a second server.
        if (standIn != null) {
            standIn.reset();
        } else {
            standIn = new ApiStandIn(null);
            // start(0) lets the server choose a free port, which getBaseUrl then reports.
            standIn.start(0);
            System.setProperty("procalendar.api.base", standIn.getBaseUrl());
        }
        freshProcess();
        // The app's sounds are silent clips; Robolectric's player needs to be told they play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        return standIn;
    }

    /**
     * The sandbox outlives each test's Application: the state a real process drops on its end (singletons holding
     * the first test's preferences and folders, FileProvider's roots) is pointed at this test's, and the event bus
     * starts empty, so that earlier tests' pages, never destroyed, no longer answer this test's events with calls.
     */
    private static void freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init rebinds the existing PreferenceUtils instance to this Application.
        PreferenceUtils.getInstance().init(app);
        set(UmengDeviceUtil.getInstance(app), UmengDeviceUtil.class, "preferences",
                app.getSharedPreferences("umeng_device", Context.MODE_PRIVATE));
        set(null, CacheUtils.class, "rootDir", null);
        set(null, EventBus.class, "defaultInstance", null);
        // FileProvider caches its path roots per authority in a static map; clearing it makes the
        // next lookup rebuild them from this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Writes a field by reflection, private or not; owner is null for static fields.
     */
    private static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Starts the manifest's launcher activity, the home page, as Android does. */
    public static ActivityController<HomePageActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() runs create, start and resume, so the page is showing when this returns.
        return Robolectric.buildActivity(HomePageActivity.class, intent).setup();
    }

    /** Signs in through the API and stores the member as LoginActivity does. */
    public static Member login(String account, String password) throws Exception {
        // remember_me is sent as 0.
        RequestBody form = new FormBody.Builder().add("email", account).add("password", password)
                .add("remember_me", "0").build();
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(ConstantApi.signinUrl).post(form).build()).execute()) {
            // The member is taken from data.user of the answer and handed to
            // MemberManager.saveMember.
            JSONObject data = JSON.parseObject(response.body().string()).getJSONObject("data");
            MemberManager.getInstance().saveMember(data.toJavaObject(MemberIn.class).getUser());
        }
        // Returns what MemberManager holds after the save, not the raw answer.
        return MemberManager.getInstance().getMember();
    }

    /**
     * Waits for the start's update check to offer the stand-in's newer version: its dialog takes the place of any
     * other that the page shows before the answer comes.
     */
    public static <T extends FragmentActivity> T updateOffered(T home) throws InterruptedException {
        // Fails the test when no update dialog appears within waitFor's ten seconds.
        if (!waitFor(() -> dialog(home, AppUpdateDialog.class) != null)) {
            throw new AssertionError("no update offered at the start");
        }
        return home;
    }

    /** The first fragment of this type, a dialog say, that the activity's manager holds, or null. */
    public static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Searches only the activity's top-level fragments, in the manager's order.
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast)
                .findFirst().orElse(null);
    }

    /**
     * Cancels the app's calls still under way and waits for them to end, while the test's application still lives: an
     * answer that came after Robolectric's tear-down would run in the next test's set-up, on pages of an application
     * that is gone.
     */
    public static void quiet() throws InterruptedException {
        Dispatcher calls = OkHttpFinal.getInstance().getOkHttpClient().dispatcher();
        // Cancelling alone is not enough, since a call that is already running ends later on its
        // own thread.
        calls.cancelAll();
        // The wait's result is ignored: after ten seconds the test ends anyway.
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
    }

    /** Lets the main looper run (its clock moving on) until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline, so the loop ends after ten real seconds however far the looper's
        // clock has moved.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock on by 50 ms, so delayed posts such as countdown
            // ticks also run, not only the ready ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives the network threads time to finish and post their answers.
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts of the shown views with this id under root, in layout order. */
    public static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // An invisible or gone view hides its whole subtree, so none of its children are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews are read; a non-text view with the id is skipped, but its children are
        // still searched.
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
