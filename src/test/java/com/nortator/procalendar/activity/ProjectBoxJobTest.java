package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.LoginDialog;
import com.nortator.procalendar.dialog.OfferPublishLinkDialog;
import com.nortator.procalendar.fragment.ProjectBoxFragment;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.standin.ApiStandIn;

import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: the project box (home tab and the detail's box screen): current and ended pages in order, countdown, alarm,
 * result or offer link, notice badge, a card opening the detail; the empty box, an expired login, a signed-out box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProjectBoxJobTest {

    /**
     * Runs after each test, pass or fail, so AppRun.quiet is reached even when an assertion
     * throws.
     */
    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void boxTabListsJoinedProjectsAndOpensThem() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        // Joining projects 7 and 3 through the API before launch puts them in the first box load,
        // which brings the current page to four rows.
        call(ConstantApi.JOIN_PROJECT + "?sub_id=7");
        call(ConstantApi.JOIN_PROJECT + "?sub_id=3");
        HomePageActivity home = AppRun.updateOffered(AppRun.launch().get());
        home.findViewById(R.id.base_right).performClick();
        List<Fragment> pages = pages(home);
        View current = pages.get(0).getView();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(current, R.id.adapter_item_title).size() == 4));
        // Projects with notices first, then by deadline, soonest first.
        assertEquals(Arrays.asList("国家自然科学基金面上项目", "青年拔尖人才支持计划", "教育部人文社会科学研究项目", "国家社会科学基金年度项目"),
                AppRun.texts(current, R.id.adapter_item_title));
        assertEquals(Arrays.asList("剩12天", "剩15天", "剩18天", "剩30天"), AppRun.texts(current, R.id.adapter_item_left));
        // Only the time is fixed at 09:00; the date is matched by pattern because it moves with
        // today.
        assertTrue(AppRun.texts(current, R.id.adapter_item_time).get(0).matches("\\d{4}-\\d\\d-\\d\\d 09:00"));
        assertEquals(View.VISIBLE, row(current, 0).findViewById(R.id.adapter_item_badge).getVisibility());
        row(current, 0).findViewById(R.id.base_linear).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectDetailShareActivity.class.getName(), detail.getComponent().getClassName());
        // The card must pass its project id, the notice flag and an unread count of 2 as extras.
        assertEquals("1", detail.getStringExtra("project_id"));
        assertTrue(detail.getBooleanExtra("has_message", false));
        assertEquals(2, detail.getIntExtra("not_read_message_num", 0));
        // a description emptied on the server is no longer shown after a refresh
        standIn.setSubject("7", "desc", "");
        ((ProjectBoxFragment) pages.get(0)).onRefresh();
        // indexOf("") == 1 requires the second card, project 7, to show an empty description while
        // the first card's description stays non-empty.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(current, R.id.adapter_item_detail).indexOf("") == 1));

        ((ViewPager) home.findViewById(R.id.base_pager)).setCurrentItem(1);
        View ended = pages.get(1).getView();
        // The ended page loads once the pager moves to it, so its two rows are awaited before
        // reading.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(ended, R.id.adapter_item_title).size() == 2));
        assertEquals(Arrays.asList("北京市自然科学基金", "广东省基础与应用基础研究基金"), AppRun.texts(ended, R.id.adapter_item_title));
        assertEquals(Arrays.asList("已公示", "未公示"), AppRun.texts(ended, R.id.adapter_item_time));
        row(ended, 0).findViewById(R.id.adapter_item_button).performClick();
        // The first ended card is published; its button must open a web page whose display_url
        // ends with /index/publish/4.
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("display_url").endsWith("/index/publish/4"));
        // The second ended card is unpublished, so its link button must offer an
        // OfferPublishLinkDialog instead.
        row(ended, 1).findViewById(R.id.offer_publish_link).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(home, OfferPublishLinkDialog.class) != null));
    }

    @Test
    public void emptyBoxLeadsToTheHallAndAnExpiredLoginSignsOut() throws Exception {
        AppRun.standIn();
        AppRun.login("13900000004", "123456");
        // Cancelling subjects 1 and 6 for this account leaves its box empty, which the box screen
        // must show with rl_box_empty.
        call(ConstantApi.cancelSubjectUrl + "?sub_id=1");
        call(ConstantApi.cancelSubjectUrl + "?sub_id=6");
        HomePageActivity home = AppRun.updateOffered(AppRun.launch().get());
        // The detail is built straight from an intent with project id 3, without a list click, to
        // reach its box button.
        ProjectDetailShareActivity detail = Robolectric.buildActivity(ProjectDetailShareActivity.class,
                new Intent().putExtra("project_id", "3")).setup().get();
        detail.findViewById(R.id.toolbar_project_box).performClick();
        MyProjectBoxActivity boxScreen = Robolectric.buildActivity(MyProjectBoxActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        View emptyPage = boxScreen.findViewById(R.id.rl_box_empty);
        assertTrue(AppRun.waitFor(() -> emptyPage.isShown()));
        boxScreen.findViewById(R.id.box_empty_join).performClick();
        // isFinishing is checked without waiting, so the join button must finish both screens
        // synchronously; only the tab switch to 0 on home is awaited.
        assertTrue(boxScreen.isFinishing() && detail.isFinishing());
        assertTrue(AppRun.waitFor(() -> home.getCurrentTab() == 0));

        home.findViewById(R.id.base_right).performClick();
        ProjectBoxFragment current = (ProjectBoxFragment) pages(home).get(0);
        AppRun.standIn(); // the API forgets the session: the login has expired
        Thread.sleep(250);
        current.onRefresh();
        assertTrue(AppRun.waitFor(() -> !MemberManager.getInstance().isValid()));
        assertEquals(home.getString(R.string.login_state_expire),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(250);
        // Refreshing once signed out must add a LoginDialog to the page's fragment manager.
        current.onRefresh();
        assertTrue(AppRun.waitFor(() -> current.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof LoginDialog)));
    }

    private static void call(String url) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(url)
                .header("token", MemberManager.getInstance().getToken()).build()).execute().close();
    }

    /**
     * Waits for both child pages of the box fragment; index 0 is the current page and index 1 the
     * ended one.
     */
    private static List<Fragment> pages(HomePageActivity home) throws Exception {
        Fragment box = home.getSupportFragmentManager().findFragmentByTag(HomePageActivity.FRAGMENT_BOX_TAG);
        assertTrue(AppRun.waitFor(() -> box.getChildFragmentManager().getFragments().size() == 2));
        return box.getChildFragmentManager().getFragments();
    }

    private static View row(View page, int index) {
        // getChildAt counts only the rows the RecyclerView has laid out, so index is a position
        // among the rows on screen.
        return ((RecyclerView) page.findViewById(R.id.base_recycler)).getChildAt(index);
    }
}
