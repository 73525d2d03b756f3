package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.standin.ApiStandIn;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs: the mine tab, and my invite codes (codes, used-code records, code picture, more codes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class MineInviteCodeJobsTest {

    /**
     * Runs after each test, pass or fail, so AppRun.quiet always follows a failed assertion too.
     */
    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    /**
     * The caller must have clicked the invite-code row just before: otherwise the last started
     * intent is another screen's, or null, and the class check or getComponent fails.
     */
    private static MineInviteCodeActivity codes(HomePageActivity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MineInviteCodeActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not start the screen itself, so it is built from the recorded intent
        // and taken through setup.
        return Robolectric.buildActivity(MineInviteCodeActivity.class, next).setup().get();
    }

    @Test
    public void mineTabShowsTheCodeCountAndOpensItsRows() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        // The controller is kept, not only its activity, because a pause and resume is needed
        // after the code list has loaded.
        ActivityController<HomePageActivity> controller = AppRun.launch();
        HomePageActivity home = AppRun.updateOffered(controller.get());
        View root = home.getWindow().getDecorView();
        home.findViewById(R.id.ll_mine).performClick();
        // Idling the main looper for 500 ms lets work posted by the tab switch run before the
        // toolbar visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, home.findViewById(R.id.mine_toolbar).getVisibility());

        root.findViewById(R.id.mine_ll_invite_code).performClick();
        MineInviteCodeActivity codes = codes(home);
        assertTrue(AppRun.waitFor(() -> codes.findViewById(R.id.adapter_item_left) != null));
        // The count is only asserted after the home screen is paused and resumed, so the mine tab
        // is expected to show it on resume; the text must read 2 available, the same two unused
        // codes the next test lists.
        controller.pause().resume();
        TextView count = root.findViewById(R.id.mine_invite_code_num);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2个可用", count.getText().toString());

        root.findViewById(R.id.mine_ll_upload_project).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The upload row must put an OfferProjectDialog on the home screen once the looper has
        // idled.
        assertNotNull(AppRun.dialog(home, OfferProjectDialog.class));

        root.findViewById(R.id.mine_ll_subscribe_project).performClick();
        assertEquals(SubscribePushActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteCodesListTheCodesAndRecordsAndShareACodePicture() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = AppRun.launch().get();
        home.findViewById(R.id.ll_mine).performClick();
        home.findViewById(R.id.mine_ll_invite_code).performClick();
        MineInviteCodeActivity codes = codes(home);
        View root = codes.getWindow().getDecorView();
        // The record titles are bound last, so once they are non-empty the header, codes and
        // records below can all be read.
        assertTrue(AppRun.waitFor(() -> !AppRun.texts(root, R.id.adapter_item_title).isEmpty()));
        assertEquals("你还有2个可用邀请码", AppRun.texts(root, R.id.code_top_title).get(0));
        assertEquals(Arrays.asList("A1B2", "C3D4"), AppRun.texts(root, R.id.adapter_item_left));
        assertEquals(Arrays.asList("E5F6"), AppRun.texts(root, R.id.adapter_item_title));
        assertEquals(Arrays.asList("赵磊"), AppRun.texts(root, R.id.adapter_item_detail));
        RecyclerView list = codes.findViewById(R.id.base_recycler);
        // Child 3 is expected to be the divider: children 1 and 2 hold the two codes, so a new row
        // above them would move it and break this check.
        View divider = list.getChildAt(3);
        assertEquals(View.VISIBLE, divider.getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).topMargin);

        // WEIXIN is marked installed for this share only, and the finally block unmarks it so
        // later tests see it absent.
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
        // The last share is captured before the click and compared by reference, so any new
        // ShareAction counts as the share happening.
        ShareAction before = ShareAction.getLastShared();
        try {
            // Child 1 is the first code row; its button must share an image to WEIXIN, not a link
            // or text.
            list.getChildAt(1).findViewById(R.id.adapter_item_button).performClick();
            assertTrue(AppRun.waitFor(() -> ShareAction.getLastShared() != before));
        } finally {
            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
        }
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getLastShared().getPlatform());
        assertTrue(ShareAction.getLastShared().getMedia() instanceof UMImage);

        // The more-codes button must open WebViewActivity with SHARE_URL in the DISPLAY_URL extra.
        root.findViewById(R.id.get_more_code).performClick();
        Intent web = shadowOf(codes).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(MineInviteCodeActivity.SHARE_URL, web.getStringExtra(WebViewActivity.DISPLAY_URL));
    }

    @Test
    public void inviteCodesRetryFromTheEmptyViewAndLogOutWhenTheLoginExpired() throws Exception {
        ApiStandIn standIn = AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = AppRun.launch().get();
        home.findViewById(R.id.ll_mine).performClick();
        int port = standIn.getPort();
        standIn.stop();
        MineInviteCodeActivity codes;
        try {
            home.findViewById(R.id.mine_ll_invite_code).performClick();
            codes = codes(home);
            assertTrue(AppRun.waitFor(() -> codes.findViewById(R.id.base_empty).getVisibility() == View.VISIBLE));
        } finally {
            // Restarting in finally keeps an API running for the rest of this test and for later
            // tests even if the empty view never shows.
            standIn.start(port);
        }
        View root = codes.getWindow().getDecorView();
        codes.findViewById(R.id.detail_empty_btn).performClick();
        assertTrue(AppRun.waitFor(() -> !AppRun.texts(root, R.id.adapter_item_title).isEmpty()));
        assertEquals(2, AppRun.texts(root, R.id.adapter_item_left).size());
        assertEquals(1, AppRun.texts(root, R.id.code_top_desc).size());

        // After reset the next retry must end the session: the screen finishes, MemberManager
        // turns invalid and LoginActivity is started.
        standIn.reset();
        codes.findViewById(R.id.detail_empty_btn).performClick();
        assertTrue(AppRun.waitFor(codes::isFinishing));
        assertFalse(MemberManager.getInstance().isValid());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(codes).getNextStartedActivity().getComponent().getClassName());
    }
}
