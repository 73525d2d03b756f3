package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BaseWebView;
import com.nortator.procalendar.customview.LoopViewPager;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.nortator.procalendar.fragment.ProjectHallFragment;
import com.nortator.procalendar.member.Member;
import com.nortator.standin.ApiStandIn;

import java.time.Duration;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The hall and its banner and news header, from the launcher against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProjectHallJobsTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    /**
     * Finds the hall by the activity's tag constant. If no fragment carries that tag, this returns
     * null and the caller's getView() throws.
     */
    private static ProjectHallFragment hall(HomePageActivity home) {
        return (ProjectHallFragment) home.getSupportFragmentManager().findFragmentByTag(HomePageActivity.FRAGMENT_HALL_TAG);
    }

    /** Sets the hall tags of a user straight through the API, as the filter page would. */
    private static void subscribeTags(Member member, String tags) throws Exception {
        // The call runs synchronously on the test thread and the response is closed at once. Its
        // status is never checked, so a rejected request only shows up through later assertions.
        new OkHttpClient().newCall(new Request.Builder().url(com.nortator.procalendar.net.ConstantApi.subscribeTagsUrl)
                .header("token", member.token).post(new FormBody.Builder().add("tags", tags).build()).build()).execute().close();
    }

    @Test
    public void hallListsProjectsByDeadlineUnderTheBannerAndRefreshes() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        Member liming = AppRun.login("liming@example.com", "123456");
        ActivityController<HomePageActivity> home;
        View view;
        synchronized (standIn) { // the stand-in answers nothing while the test holds it
            home = AppRun.launch();
            view = hall(home.get()).getView();
            assertEquals(View.VISIBLE, view.findViewById(R.id.skeleton_loading).getVisibility());
        }
        View root = view;
        // The pager exists only after the data has loaded, so waiting for it takes the place of a
        // fixed sleep. If it never appears, assertTrue fails.
        assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.adapter_pager) != null));
        assertEquals(View.GONE, root.findViewById(R.id.skeleton_loading).getVisibility());
        // liming's tags 1, 2, 4 pick three open projects, nearest deadline first
        assertEquals(Arrays.asList("国家自然科学基金面上项目", "青年拔尖人才支持计划", "国家社会科学基金年度项目"),
                AppRun.texts(root, R.id.adapter_item_title));
        // While the list has items, no upload footer is shown.
        assertTrue(AppRun.texts(root, R.id.adapter_upload__btn).isEmpty());

        // two banners and two posts; the loop stands still while the page is paused
        LoopViewPager pager = root.findViewById(R.id.adapter_pager);
        assertEquals(4, pager.getFakeAdapter().getRealCount());
        // Auto-scroll should stop while paused. The main looper idles for 10 simulated seconds and
        // the page must not change; after resume, 5 seconds must be enough for it to move.
        home.pause();
        int page = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(page, pager.getCurrentItem());
        home.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(page, pager.getCurrentItem());

        // the pull to refresh drops the cached list: two projects now, and the footer invites an upload
        subscribeTags(liming, "[6,7]");
        hall(home.get()).onRefresh();
        // The list is waited for until it reaches size 2, so the order is not read in the middle
        // of an update.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(root, R.id.adapter_item_title).size() == 2));
        assertEquals(Arrays.asList("青年拔尖人才支持计划", "中国博士后科学基金面上资助"), AppRun.texts(root, R.id.adapter_item_title));
        assertTrue(AppRun.waitFor(() -> !AppRun.texts(root, R.id.adapter_upload__btn).isEmpty()));
    }

    @Test
    public void bannerOpensItsPageAndANewsPostItsArticleThenCountsTheRead() throws Exception {
        // No login here; the test only needs the hall content that loads on launch.
        AppRun.standIn();
        HomePageActivity home = AppRun.launch().get();
        View root = hall(home).getView();
        assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.adapter_pager) != null));
        LoopViewPager pager = root.findViewById(R.id.adapter_pager);
        View banner = null;
        View news = null;
        for (int i = 0; i < pager.getChildCount(); i++) { // the pages in reach: banners carry their url as tag
            // Each variable keeps the last matching child. If no child has a tag, banner stays
            // null and the click below throws.
            banner = pager.getChildAt(i).getTag() != null ? pager.getChildAt(i) : banner;
            news = pager.getChildAt(i).getTag() == null ? pager.getChildAt(i) : news;
        }
        banner.performClick();
        // Robolectric records the intent instead of starting the activity, so the test reads its
        // target and extras.
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Any port on loopback is accepted, with a single-digit banner id.
        assertTrue(web.getStringExtra("display_url").matches("http://127\\.0\\.0\\.1:\\d+/index/banner/\\d"));

        String title = ((TextView) news.findViewById(R.id.hall_news_title)).getText().toString();
        // The read count is taken before the click, so the check after returning can expect
        // exactly reads + 1.
        int reads = Integer.parseInt(((TextView) news.findViewById(R.id.hall_news_reads)).getText().toString());
        news.performClick();
        Intent article = shadowOf(home).getNextStartedActivity();
        // The recorded intent is turned into a real activity; setup() takes it through create,
        // start and resume.
        View info = Robolectric.buildActivity(ResearchInfoActivity.class, article).setup().get().getWindow().getDecorView();
        assertEquals(Arrays.asList(title), AppRun.texts(info, R.id.research_title));
        assertEquals(Arrays.asList(reads + " 阅读"), AppRun.texts(info, R.id.research_reads));
        WebView page = (WebView) ((BaseWebView) info.findViewById(R.id.research_web)).getView();
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/index/post/\\d"));
        // back in the hall, that post shows one read more
        assertTrue(AppRun.waitFor(() -> AppRun.texts(pager, R.id.hall_news_reads).contains(String.valueOf(reads + 1))));
    }

    @Test
    public void aProjectWithoutADeadlineLeavesTheHallEmpty() throws Exception {
        // The deadline of subject "3" is blanked before launch. The hall must then show its empty
        // view rather than a list.
        AppRun.standIn().setSubject("3", "deadline", "");
        View root = hall(AppRun.launch().get()).getView();
        assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.hall_empty_view).getVisibility() == View.VISIBLE));
    }

    @Test
    public void emptyHallOffersAProjectAndANetworkErrorRetries() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        Member liming = AppRun.login("liming@example.com", "123456");
        // Here the hall stays empty even with a subscription, not only with none.
        subscribeTags(liming, "[5]"); // its only project has ended
        HomePageActivity home = AppRun.updateOffered(AppRun.launch().get());
        View root = hall(home).getView();
        assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.hall_empty_view).getVisibility() == View.VISIBLE));
        // The empty view's button is the way to offer a project.
        root.findViewById(R.id.hall_empty_button).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(home, OfferProjectDialog.class) != null));

        standIn.stop();
        try {
            hall(home).onRefresh();
            assertTrue(AppRun.waitFor(() -> root.findViewById(R.id.base_empty).getVisibility() == View.VISIBLE));
            // The error view replaces the empty view; the two are never visible together.
            assertEquals(View.GONE, root.findViewById(R.id.hall_empty_view).getVisibility());
        } finally {
            standIn.start(Integer.parseInt(com.nortator.procalendar.net.ConstantApi.BASE_URL.replaceAll(".*:", "")));
        }
        subscribeTags(liming, "[1]");
        // The retry button in the error view reloads. With tag 1, two projects come back and the
        // error view hides again.
        root.findViewById(R.id.detail_empty_btn).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(root, R.id.adapter_item_title).size() == 2));
        assertEquals(View.GONE, root.findViewById(R.id.base_empty).getVisibility());
    }
}
