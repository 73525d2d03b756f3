package com.nortator.procalendar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberIn;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.standin.ApiStandIn;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    private static ApiStandIn standIn;

    private AppRun() {
    }

    /** The stand-in, back at its starting data. */
    public static synchronized ApiStandIn standIn() throws Exception {
        if (standIn != null) {
            standIn.reset();
        } else {
            standIn = new ApiStandIn(null);
            standIn.start(0);
            System.setProperty("procalendar.api.base", standIn.getBaseUrl());
        }
        // The app's sounds are silent clips; Robolectric's player needs to be told they play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        return standIn;
    }

    /** Signs in through the API and stores the member as LoginActivity does. */
    public static Member login(String account, String password) throws Exception {
        RequestBody form = new FormBody.Builder().add("email", account).add("password", password)
                .add("remember_me", "0").build();
        try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(ConstantApi.signinUrl).post(form).build()).execute()) {
            JSONObject data = JSON.parseObject(response.body().string()).getJSONObject("data");
            MemberManager.getInstance().saveMember(data.toJavaObject(MemberIn.class).getUser());
        }
        return MemberManager.getInstance().getMember();
    }

    /** Lets the main looper run (its clock moving on) until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
