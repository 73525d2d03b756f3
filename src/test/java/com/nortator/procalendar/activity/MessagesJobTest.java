package com.nortator.procalendar.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BadgeImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: the home unread badge, counted by the API, goes down once a detail opened from a message has been read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MessagesJobTest {

    /**
     * Runs after each test, pass or fail, so AppRun.quiet is reached even when an assertion
     * throws.
     */
    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void readingAMessageLowersTheHomeBadge() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = AppRun.launch().get();
        BadgeImageView badge = home.findViewById(R.id.base_bar);
        assertTrue(AppRun.waitFor(() -> badge.getBadgeNum() == 3));

        home.findViewById(R.id.base_right).performClick();
        Fragment box = home.getSupportFragmentManager().findFragmentByTag(HomePageActivity.FRAGMENT_BOX_TAG);
        // The box holds two child pages and index 0 is read as the current one, so both must exist
        // before its list is taken.
        assertTrue(AppRun.waitFor(() -> box.getChildFragmentManager().getFragments().size() == 2));
        RecyclerView current = box.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.base_recycler);
        assertTrue(AppRun.waitFor(() -> current.getChildCount() == 2));
        current.getChildAt(0).findViewById(R.id.base_linear).performClick();

        // Robolectric only records a started activity, so the detail is built by hand from the
        // home screen's last started intent and then set up.
        ProjectDetailShareActivity detail = Robolectric.buildActivity(ProjectDetailShareActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView title = detail.findViewById(R.id.base_top);
        assertTrue(AppRun.waitFor(() -> "国家自然科学基金面上项目".equals(title.getText().toString())));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Going from 3 to 1 means the opened card's unread notices, two here, were subtracted
        // rather than the whole badge being cleared.
        assertTrue(AppRun.waitFor(() -> badge.getBadgeNum() == 1));
        // The box reloads: the card read has lost its notice badge.
        assertTrue(AppRun.waitFor(() -> current.getChildCount() == 2
                && current.getChildAt(0).findViewById(R.id.adapter_item_badge).getVisibility() == View.GONE));
    }
}
