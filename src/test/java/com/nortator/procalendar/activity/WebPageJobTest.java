package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortator.baselib.utils.CacheUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BaseWebView;
import com.nortator.standin.ApiStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Job: a web page (WebViewActivity) and its download shown by FileDisplayActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class WebPageJobTest {

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @Test
    public void webPageTakesThePageTitleShowsProgressGoesBackAndHandsADownloadToFileDisplay() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = AppRun.launch().get();
        home.findViewById(R.id.ll_mine).performClick();
        home.findViewById(R.id.mine_ll_invite_code).performClick();
        MineInviteCodeActivity codes = Robolectric.buildActivity(MineInviteCodeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The button to get more codes appears only after the page has loaded.
        assertTrue(AppRun.waitFor(() -> codes.findViewById(R.id.get_more_code) != null));
        codes.findViewById(R.id.get_more_code).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(codes).getNextStartedActivity()).setup().get();

        WebView web = (WebView) ((BaseWebView) page.findViewById(R.id.base_pager)).getView();
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(MineInviteCodeActivity.SHARE_URL, shadowWeb.getLastLoadedUrl());
        // Pages must not load insecure content inside secure pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // The received title becomes the toolbar title.
        shadowWeb.getWebChromeClient().onReceivedTitle(web, "获取更多邀请码");
        assertEquals("获取更多邀请码", ((TextView) page.findViewById(R.id.tool_bar_title)).getText().toString());
        ProgressBar progress = page.findViewById(R.id.base_progress);
        // At 40 the bar is shown with that value; at 100 it hides.
        shadowWeb.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Once the WebView reports history, back goes back inside the page: there is exactly one
        // goBack call and the activity stays open.
        shadowWeb.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(page.isFinishing());

        String url = standIn.getBaseUrl() + "/img/guide.png";
        // The user agent and content disposition are empty and the length is 0, so the file name
        // "guide.png" in the title below can only come from the URL path.
        shadowWeb.getDownloadListener().onDownloadStart(url, "", "", "image/png", 0);
        // A download start finishes the web page right away.
        assertTrue(page.isFinishing());
        FileDisplayActivity display = Robolectric.buildActivity(FileDisplayActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("guide.png", ((TextView) display.findViewById(R.id.tool_bar_title)).getText().toString());
        // FileDisplayActivity finishes once the file is saved and the chooser has been started.
        assertTrue(AppRun.waitFor(display::isFinishing));
        File file = new File(CacheUtils.getRootDir() + CacheUtils.DOWNLOAD_DIR, "guide.png");
        // A non-zero length shows that bytes were written, not just an empty file created.
        assertTrue(file.length() > 0);
        Intent chooser = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI rather than a file path.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void aSitePageLoadsItsAddressWithNoInsecureContent() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        String url = standIn.getBaseUrl() + "/index/post/1";
        // The address is passed under the literal extra key; the activity's loaded URL must equal
        // it exactly.
        WebSiteActivity site = Robolectric.buildActivity(WebSiteActivity.class,
                new Intent().putExtra("extra.Academe.Web.URL", url)).setup().get();
        assertEquals(url, site.getCurrentUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                site.getWebView().getSettings().getMixedContentMode());
    }
}
