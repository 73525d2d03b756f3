/*
 * Boots the app as a user would: it checks that Robolectric made ProApplication the Application
 * and that the package's launch intent names HomePageActivity, then starts that activity from the
 * intent and waits for project titles on the first tab. A second start from an empty saved-state
 * Bundle must also fill the list.
 */
package com.nortator.procalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortator.procalendar.activity.HomePageActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as the README's start command runs it: ProApplication in the main process, then the manifest's
 * launcher activity, which opens on the hall with the stand-in's projects. It prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class AppStartTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void startsOnTheHallWithTheStandInsProjects() throws Exception {
        // The server must be running before the launch below, since the page requests its data as
        // soon as it starts.
        AppRun.standIn();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ProApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(HomePageActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomePageActivity.class, launch).setup().get();
        View root = home.getWindow().getDecorView();
        // Titles are searched under the decor view, so every visible adapter_item_title on screen
        // counts, whichever list holds it.
        assertTrue(AppRun.waitFor(() -> !AppRun.texts(root, R.id.adapter_item_title).isEmpty()));
        List<String> titles = AppRun.texts(root, R.id.adapter_item_title);
        // Printed so that a run shows the hall's titles in its output.
        System.out.println("Hall: " + String.join(" | ", titles));
        // At least three titles must be visible; the tall-screen qualifier leaves room for that
        // many rows to be laid out.
        assertTrue(titles.size() >= 3);
        assertEquals("the SDKs' set-up shows no toast", null, ShadowToast.getTextOfLatestToast());

        // restored from a saved state that holds none of its tabs, it starts on a new hall
        Activity restored = Robolectric.buildActivity(HomePageActivity.class, launch).setup(new Bundle()).get();
        View again = restored.getWindow().getDecorView();
        assertTrue(AppRun.waitFor(() -> !AppRun.texts(again, R.id.adapter_item_title).isEmpty()));
    }
}
