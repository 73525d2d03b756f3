/*
 * Drives the project filter screen opened from the home toolbar and checks that the hall list
 * shrinks to the picked tag's projects. After a login, the test launches home, waits for three
 * hall titles and follows the started intent into ProjectFilterActivity. There it toggles the
 * country and province select-all views and submits twice: first with nothing picked, which must
 * raise a toast, then after picking the first other-group tag, which must finish the screen. Home
 * is paused and stopped while the filter is in front and restarted afterwards, so its return is
 * replayed through the lifecycle.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: the hall's filter tags: three groups with their subscriptions, select-all toggles, a submit needing one tag,
 * and the hall reloaded with the chosen tags' projects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class HallFilterJobTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void chosenTagsFilterTheHall() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        ActivityController<HomePageActivity> homeRun = AppRun.launch();
        HomePageActivity home = homeRun.get();
        // This one View reference is read again at the end, so the last check sees only what is
        // shown inside this fragment view.
        View hall = home.getSupportFragmentManager().findFragmentByTag(HomePageActivity.FRAGMENT_HALL_TAG).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(hall, R.id.adapter_item_title).size() == 3));
        home.findViewById(R.id.toolbar_subscribe).performClick();
        ProjectFilterActivity filter = Robolectric.buildActivity(ProjectFilterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The later restart, start and resume replay home's return once the filter screen has
        // finished.
        homeRun.pause().stop();
        RecyclerView country = filter.findViewById(R.id.recycler_country);
        RecyclerView other = filter.findViewById(R.id.recycler_other);
        assertTrue(AppRun.waitFor(() -> other.getChildCount() == 2));
        assertEquals(Arrays.asList("博士后基金", "人才计划"), AppRun.texts(other, R.id.adapter_item_textview));
        // Two of three country tags start selected, so select-all is tried from a mixed state.
        assertEquals(Arrays.asList(true, true, false), selected(country));
        TextView countryAll = filter.findViewById(R.id.country_all);
        TextView provinceAll = filter.findViewById(R.id.province_all);
        // The first click selects every country tag and relabels the toggle. The second click,
        // further down, clears them all again.
        countryAll.performClick();
        assertEquals(Arrays.asList(true, true, true), selected(country));
        assertEquals("取消全选", countryAll.getText().toString());
        countryAll.performClick();
        // Two clicks on the province toggle select all, then clear all, leaving no tag picked in
        // any group before the first submit.
        provinceAll.performClick();
        provinceAll.performClick();
        filter.findViewById(R.id.base_ensure).performClick();
        assertEquals("请至少选择一个标签", toast());

        // Picks the first other-group tag, the first of the two names checked above, so exactly
        // one tag is chosen for the second submit.
        other.getChildAt(0).performClick();
        filter.findViewById(R.id.base_ensure).performClick();
        assertTrue(AppRun.waitFor(filter::isFinishing));
        assertEquals("保存成功", toast());
        homeRun.restart().start().resume();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(hall, R.id.adapter_item_title)
                .equals(Arrays.asList("中国博士后科学基金面上资助"))));
    }

    /**
     * Idles the main looper first so that rebinds posted by a click are applied before the states
     * are read; gives one entry per laid-out child, in child order.
     */
    private static List<Boolean> selected(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            states.add(grid.getChildAt(i).isSelected());
        }
        return states;
    }

    private static String toast() {
        // Throws if no toast has been shown, which fails the test.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
