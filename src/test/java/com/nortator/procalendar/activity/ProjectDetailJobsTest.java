package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BadgeImageView;
import com.nortator.procalendar.customview.ExpandableTextView;
import com.nortator.procalendar.customview.TouchableSpan;
import com.nortator.procalendar.dialog.ActiveRemindDialog;
import com.nortator.procalendar.dialog.CancelJoinedProDialog;
import com.nortator.procalendar.dialog.FeedbackDialog;
import com.nortator.procalendar.dialog.JoinProjectDialog;
import com.nortator.procalendar.dialog.LoginDialog;
import com.nortator.procalendar.dialog.OfferPublishLinkDialog;
import com.nortator.procalendar.dialog.OptionThreeDialog;
import com.nortator.procalendar.dialog.ProjectShareDialog;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.net.ConstantApi;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;
import java.time.LocalDate;
import java.util.stream.IntStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The project detail page and its jobs (join, leave, publish link, share), from the launcher's hall or box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProjectDetailJobsTest {

    /**
     * Runs after each test, pass or fail, so AppRun.quiet is reached even when an assertion
     * throws.
     */
    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }
    private static final String NSFC = "国家自然科学基金面上项目"; // 1: liming, zhaolei joined
    private static final String YOUTH = "青年拔尖人才支持计划"; // 7: open to join
    private static final String EDU = "教育部人文社会科学研究项目"; // 3: open to join, not in liming's hall

    private static ActivityController<HomePageActivity> launch() throws Exception {
        // A visible row titled YOUTH is taken as the sign that the hall has loaded, so any account
        // used with this helper must see that project in its hall.
        ActivityController<HomePageActivity> home = AppRun.launch();
        assertTrue(AppRun.waitFor(() -> row(home.get().getWindow().getDecorView(), R.id.adapter_item_title, YOUTH) != null));
        return home;
    }

    /** Taps the view clickId of the list row showing title, then runs the page that started. */
    private static ActivityController<ProjectDetailShareActivity> open(Activity from, int clickId, String title) throws Exception {
        // The row is looked up again for the click rather than reused from the wait.
        assertTrue(AppRun.waitFor(() -> row(from.getWindow().getDecorView(), R.id.adapter_item_title, title) != null));
        row(from.getWindow().getDecorView(), R.id.adapter_item_title, title).findViewById(clickId).performClick();
        // Built from the last started intent, so the clicked view must start the detail screen and
        // nothing may start after it.
        ActivityController<ProjectDetailShareActivity> detail = Robolectric.buildActivity(ProjectDetailShareActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        // The title check ties the screen to the clicked row, and the returned controller has
        // already been set up.
        assertTrue(AppRun.waitFor(() -> title.equals(text(detail.get(), R.id.base_top))));
        return detail;
    }

    /** The shown list row (a RecyclerView's child) with this text in its view id. */
    private static View row(View view, int id, String text) {
        // A view is a row only when its parent is a RecyclerView and the texts under it include
        // the text; the search is depth-first and the first match in child order wins.
        if (view.getParent() instanceof RecyclerView && AppRun.texts(view, id).contains(text)) {
            return view;
        }
        // The loop stops at any view that is not VISIBLE, so rows under hidden containers, such as
        // a box page not on screen, are never returned; a row is matched before its own visibility
        // is checked, so only its ancestors must be visible.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for a dialog fragment of this type, then looks it up again and clicks the view with
     * this id inside it.
     */
    private static void tapIn(FragmentActivity activity, Class<? extends DialogFragment> type, int id) throws Exception {
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(activity, type) != null));
        AppRun.dialog(activity, type).getView().findViewById(id).performClick();
    }

    private static boolean toasted(String text) throws Exception {
        // Searches every toast shown so far in this application, not only the latest, so one shown
        // before a later toast still counts; only toasts whose view is a TextView are compared.
        return AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() instanceof TextView && text.equals(((TextView) t.getView()).getText().toString())));
    }

    private static long avatars(Activity detail) {
        ViewGroup slots = detail.findViewById(R.id.base_linear); // avatar slots, then the count
        // range(0, childCount - 1) leaves out the last child: with four slots and the count,
        // indices 0 to 3 are checked and the VISIBLE ones counted.
        return IntStream.range(0, slots.getChildCount() - 1).filter(i -> slots.getChildAt(i).getVisibility() == View.VISIBLE).count();
    }

    private static void share(FragmentActivity detail, int channel) throws Exception {
        // Opens the share dialog, then taps the channel view by id inside ProjectShareDialog.
        detail.findViewById(R.id.base_share).performClick();
        tapIn(detail, ProjectShareDialog.class, channel);
    }

    /** Calls the API as this member, behind the app's back. */
    private static JSONObject api(Member member, String path) throws Exception {
        // The request runs synchronously with the member's own token and try-with-resources closes
        // the response after its body is read, so the change or read happens without the app
        // seeing it.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(ConstantApi.BASE_URL + path).header("token", member.token).build()).execute()) {
            // The whole body is parsed as one JSON object; callers read its data field.
            return JSON.parseObject(response.body().string());
        }
    }

    @Test
    public void detailShowsTheProjectItsStagesAlarmsLinksAndMenu() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = launch().get();
        home.findViewById(R.id.base_right).performClick(); // the box, where this project has two unread notices
        // base_linear is the clickable part of a box card, while hall rows are opened through
        // rl_container.
        ProjectDetailShareActivity detail = open(home, R.id.base_linear, NSFC).get();
        // Expected dates are computed from today, so the screen must show the deadline as ISO
        // yyyy-MM-dd with this prefix.
        assertEquals("申报截止：" + LocalDate.now().plusDays(12), text(detail, R.id.base_dead_line));
        assertEquals("课题立项奖励10分", text(detail, R.id.award_price));
        assertEquals("课题上传：赵磊", text(detail, R.id.name_provider));
        assertEquals("2人已加入", text(detail, R.id.base_frame));
        // Two visible avatar slots match the two members already joined to project 1.
        assertEquals(2, avatars(detail));

        // the timeline opens on stage 3, the one coming; a tap on stage 4 shows its date, time and alarm switch
        RecyclerView stages = detail.findViewById(R.id.base_recycler);
        assertEquals(5, stages.getAdapter().getItemCount());
        // The first date shown is today plus 5, the coming stage; stage 4, tapped next, falls on
        // today plus 12, the deadline day.
        assertEquals(LocalDate.now().plusDays(5).toString(), text(detail, R.id.alarm_date));
        // row starts at the RecyclerView itself, which is no row, and descends to the child
        // holding the stage 4 title.
        row(stages, R.id.alarm_title, "阶段4").performClick();
        assertEquals(LocalDate.now().plusDays(12).toString(), text(detail, R.id.alarm_date));
        assertEquals("09:00", text(detail, R.id.alarm_time));
        SwitchCompat alarm = detail.findViewById(R.id.switchcompat);
        assertTrue(alarm.getVisibility() == View.VISIBLE && !alarm.isChecked());
        // A click toggles the unchecked switch on, and the app must confirm it with a toast.
        alarm.performClick();
        assertTrue(toasted("阶段提醒已开启"));

        // the styled description: a large heading, and its link opens the web page
        TextView description = ((ExpandableTextView) detail.findViewById(R.id.expand_container)).getTextView();
        // The cast requires the description to be set as styled text, not a plain string.
        Spanned styled = (Spanned) description.getText();
        int heading = styled.toString().indexOf("申报要求");
        // Only the first AbsoluteSizeSpan covering the heading's first character is read, and its
        // size must be 22.
        assertEquals(22, styled.getSpans(heading, heading + 1, AbsoluteSizeSpan.class)[0].getSize());
        // onClick is called on the first TouchableSpan directly, without a touch, and must open
        // the notice page of project 1.
        styled.getSpans(0, styled.length(), TouchableSpan.class)[0].onClick(description);
        assertEquals(ConstantApi.BASE_URL + "/index/notice/1", shadowOf(detail).getNextStartedActivity().getStringExtra("display_url"));

        detail.findViewById(R.id.base_menu).performClick();
        // dialog_center of the three-option menu must lead to a FeedbackDialog.
        tapIn(detail, OptionThreeDialog.class, R.id.dialog_center);
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(detail, FeedbackDialog.class) != null));

        // closing tells the home page the notices were read: its box badge drops from 3 to 1
        BadgeImageView badge = home.findViewById(R.id.base_bar);
        // Checked while the detail is still open, so the drop to 1 below comes from closing it.
        assertEquals(3, badge.getBadgeNum());
        detail.findViewById(R.id.base_cancel).performClick();
        assertTrue(detail.isFinishing() && AppRun.waitFor(() -> badge.getBadgeNum() == 1));
    }

    @Test
    public void aListItemOutsideAListKeepsTheDescription() throws Exception {
        // setSubject edits project 7's detail field before launch, so the page loads an li element
        // with no enclosing list, whose item text must still appear.
        AppRun.standIn().setSubject("7", "detail", "<p>材料</p><li>申请书</li>");
        ProjectDetailShareActivity detail = open(launch().get(), R.id.rl_container, YOUTH).get();
        TextView description = ((ExpandableTextView) detail.findViewById(R.id.expand_container)).getTextView();
        assertTrue(description.getText().toString().contains("申请书"));
    }

    @Test
    public void joinShowsTheDialogThenTheJoinedStateAndRecordsTheReward() throws Exception {
        AppRun.standIn();
        // The Member returned by login is kept so the API can be queried later as the same member.
        Member liming = AppRun.login("liming@example.com", "123456");
        ActivityController<HomePageActivity> home = launch();
        ProjectDetailShareActivity detail = open(home.get(), R.id.rl_container, YOUTH).get();
        detail.findViewById(R.id.base_bottom).performClick();
        // the dialog's reveal adds the member to the count and the avatars
        assertTrue(AppRun.waitFor(() -> "1人已加入".equals(text(detail, R.id.base_frame))));
        // The count and avatars move before the dialog is closed; one avatar matches one member.
        assertEquals(1, avatars(detail));
        // Closing the dialog is the step after which the button must read joined and the alarm
        // switch appear.
        tapIn(detail, JoinProjectDialog.class, R.id.dialog_close);
        assertTrue(AppRun.waitFor(() -> "已加入".equals(text(detail, R.id.base_bottom))));
        SwitchCompat alarm = detail.findViewById(R.id.switchcompat);
        // Joining turns the switch on at once, and the server data read below agrees that every
        // alarm is subscribed.
        assertTrue(alarm.getVisibility() == View.VISIBLE && alarm.isChecked());
        assertTrue(toasted("加入课题成功，获得5积分"));
        assertEquals("加入的课题都在课题盒子里", ((TextView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getText().toString());
        // is_joined must be 1, and allMatch also holds when the alarm array is empty.
        JSONObject served = api(liming, "/api/subject/detail?sub_id=7").getJSONObject("data");
        assertEquals(1, served.getIntValue("is_joined"));
        assertTrue(served.getJSONArray("alarm").stream().allMatch(a -> ((JSONObject) a).getIntValue("is_subscribed") == 1));

        // leaving the page sends the hall back to the server, which counts the new member
        detail.findViewById(R.id.base_cancel).performClick();
        // Closing with RESULT_OK is how the detail reports the change to whoever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The hall row is only checked after the home screen is paused and resumed, and must then
        // show one member.
        home.pause().resume();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(row(home.get().getWindow().getDecorView(), R.id.adapter_item_title, YOUTH),
                R.id.adapter_item_right).contains("1人已加入")));
    }

    @Test
    public void leaveFromTheMenuDropsTheCountAndOffersJoiningAgain() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        ProjectDetailShareActivity detail = open(launch().get(), R.id.rl_container, NSFC).get();
        detail.findViewById(R.id.base_menu).performClick();
        // dialog_top of the menu leads to leaving, and dialog_right of the confirmation carries it
        // out.
        tapIn(detail, OptionThreeDialog.class, R.id.dialog_top);
        tapIn(detail, CancelJoinedProDialog.class, R.id.dialog_right);
        // Leaving drops the count from 2 to 1, and the join button must be shown again and
        // enabled.
        assertTrue(AppRun.waitFor(() -> "1人已加入".equals(text(detail, R.id.base_frame))));
        assertTrue("加入课题".equals(text(detail, R.id.base_bottom)) && detail.findViewById(R.id.base_bottom).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.switchcompat).getVisibility());
        assertTrue(toasted("已退出该课题"));
        detail.findViewById(R.id.base_cancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void endedProjectTakesAPublishLinkThenShowsTheResultPage() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        HomePageActivity home = launch().get();
        home.findViewById(R.id.base_right).performClick(); // the box, on its tab of ended projects
        ((TabLayout) home.getSupportFragmentManager().findFragmentByTag(HomePageActivity.FRAGMENT_BOX_TAG).getView()
                .findViewById(R.id.base_top)).getTabAt(1).select();
        // The ended tab must be selected first, as row only returns rows inside visible
        // containers.
        ProjectDetailShareActivity detail = open(home, R.id.base_linear, "广东省基础与应用基础研究基金").get();
        assertEquals("已截止，提供公示链接", text(detail, R.id.base_bottom));
        detail.findViewById(R.id.base_bottom).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(detail, OfferPublishLinkDialog.class) != null));
        View offer = AppRun.dialog(detail, OfferPublishLinkDialog.class).getView();
        ((TextView) offer.findViewById(R.id.dialog_center)).setText("公示在官网");
        // Text that is not a link must be refused with a toast, leaving the dialog open for the
        // second try.
        offer.findViewById(R.id.dialog_bottom).performClick();
        assertTrue(toasted("链接格式不正确，请检查"));
        ((TextView) offer.findViewById(R.id.dialog_center)).setText("https://example.org/gs/5");
        // A well-formed URL in the same field is accepted and submitted.
        offer.findViewById(R.id.dialog_bottom).performClick();
        assertTrue(toasted("提交成功，感谢提供公示链接"));

        detail.onRefresh(); // pulled down: the server keeps the link
        assertTrue(AppRun.waitFor(() -> "查看立项公示".equals(text(detail, R.id.base_bottom))));
        // The provider name comes back from the server with the link after the refresh.
        assertEquals("公示提供者：李明", text(detail, R.id.publish_provider_name));
        detail.findViewById(R.id.base_bottom).performClick();
        // The result button must open exactly the link submitted above.
        assertEquals("https://example.org/gs/5", shadowOf(detail).getNextStartedActivity().getStringExtra("display_url"));
    }

    @Test
    public void shareSendsThePageOrThePunchInPictureAndRecordsTheReward() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        // The system share hands over a picture through the app's file provider, which the test
        // then opens, so storage permissions are granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ProjectDetailShareActivity> page = open(launch().get(), R.id.rl_container, YOUTH);
        ProjectDetailShareActivity detail = page.get();
        try {
            // With WEIXIN not marked installed, the share must stop at a toast instead of sharing.
            share(detail, R.id.share_wechat);
            assertTrue(toasted("未安装微信客户端"));

            share(detail, R.id.share_system);
            // The started intent wraps the send intent in EXTRA_INTENT; its EXTRA_STREAM must come
            // from the app's file provider and open for reading.
            assertTrue(AppRun.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
            Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.nortator.procalendar.fileProvider", picture.getAuthority());
            assertNotNull(detail.getContentResolver().openInputStream(picture));

            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
            // The last share is captured before the tap and compared by reference, so any new
            // ShareAction counts.
            ShareAction before = ShareAction.getLastShared();
            share(detail, R.id.share_wechat);
            assertTrue(AppRun.waitFor(() -> ShareAction.getLastShared() != before));
            assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getLastShared().getPlatform());
            page.pause().resume(); // back from WeChat
            // The share reward toast is only expected after the screen resumes.
            assertTrue(toasted("分享课题成功，获得3积分"));

            // the punch-in picture offered by the join dialog goes to WeChat moments
            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN_CIRCLE, true);
            detail.findViewById(R.id.base_bottom).performClick();
            assertTrue(AppRun.waitFor(() -> "1人已加入".equals(text(detail, R.id.base_frame)))); // the dialog has revealed
            // dialog_center of the join dialog sends the punch-in picture, so the last share must
            // switch to WEIXIN_CIRCLE.
            tapIn(detail, JoinProjectDialog.class, R.id.dialog_center);
            assertTrue(AppRun.waitFor(() -> ShareAction.getLastShared().getPlatform() == SHARE_MEDIA.WEIXIN_CIRCLE));
            assertTrue(AppRun.waitFor(() -> "已加入".equals(text(detail, R.id.base_bottom))));
            page.pause().resume();
            assertTrue(toasted("分享打卡图成功，获得3积分"));
        } finally {
            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN_CIRCLE, false);
        }
    }

    @Test
    public void joinIsGatedAndFailuresShowTheServersMessage() throws Exception {
        AppRun.standIn();
        // With no login the join button must both show a LoginDialog and start LoginActivity.
        ProjectDetailShareActivity loggedOut = open(launch().get(), R.id.rl_container, EDU).get();
        loggedOut.findViewById(R.id.base_bottom).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(loggedOut, LoginDialog.class) != null));
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        AppRun.login("wangfang@example.com", "123456"); // not activated yet
        ProjectDetailShareActivity unactivated = open(launch().get(), R.id.rl_container, EDU).get();
        unactivated.findViewById(R.id.base_bottom).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(unactivated, ActiveRemindDialog.class) != null));
        // An account that is not activated gets an ActiveRemindDialog and a toast instead of the
        // join.
        assertTrue(toasted("激活账号后才能加入项目"));

        // joined elsewhere meanwhile: the join dialog closes and the server's message shows
        Member liming = AppRun.login("liming@example.com", "123456");
        ProjectDetailShareActivity stale = open(launch().get(), R.id.rl_container, YOUTH).get();
        // The join goes through the API after the page has loaded, so the page still offers
        // joining; the click then gets the server's refusal, the join dialog is removed and the
        // button keeps its join label.
        api(liming, "/api/subject/join?sub_id=7");
        stale.findViewById(R.id.base_bottom).performClick();
        assertTrue(toasted("已加入该课题"));
        assertTrue(AppRun.waitFor(() -> AppRun.dialog(stale, JoinProjectDialog.class) == null));
        assertEquals("加入课题", text(stale, R.id.base_bottom));

        // left elsewhere meanwhile: switching the stage alarm on fails and the switch turns back off
        ProjectDetailShareActivity left = open(launch().get(), R.id.rl_container, NSFC).get();
        // Leaving through the API while the page still shows the member as joined makes the next
        // alarm change fail on the server.
        api(liming, "/api/subject/cancel?sub_id=1");
        SwitchCompat alarm = left.findViewById(R.id.switchcompat);
        alarm.performClick();
        assertTrue(toasted("请先加入课题"));
        // The switch must go back to unchecked after the failed request.
        assertFalse(alarm.isChecked());

        // a join dialog closed with the back key is done with: a later share does not play the joining again
        AppRun.login("13900000004", "123456");
        ProjectDetailShareActivity back = open(launch().get(), R.id.rl_container, EDU).get();
        back.findViewById(R.id.base_bottom).performClick();
        assertTrue(AppRun.waitFor(() -> "1人已加入".equals(text(back, R.id.base_frame))));
        Dialog join = AppRun.dialog(back, JoinProjectDialog.class).getDialog();
        // A down and an up back key are both sent to the dialog itself, the pair a key press
        // makes.
        join.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        join.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Even when the dialog is closed with back, the join must complete and the button read
        // joined.
        assertTrue(AppRun.waitFor(() -> "已加入".equals(text(back, R.id.base_bottom))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
        try {
            ShareAction before = ShareAction.getLastShared();
            share(back, R.id.share_wechat);
            assertTrue(AppRun.waitFor(() -> ShareAction.getLastShared() != before));
            // Twenty 100 ms idles run two seconds of looper time after the share, and the bottom
            // button must stay VISIBLE at every step.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                assertEquals(View.VISIBLE, back.findViewById(R.id.base_bottom).getVisibility());
            }
        } finally {
            // WEIXIN is unmarked in finally so later tests see it as not installed.
            UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
        }
    }
}
