/*
 * Runs the home screen's popup-menu and start-up jobs end to end under Robolectric: invite
 * sharing, feedback with its QR save, the permission walk in AuthorizedActivity, the update dialog
 * and the offer-project link. Each test gets home from home(), which logs in before launching, and
 * clicks menu items through menu(), which idles the main looper so dialogs and started activities
 * settle. Started activities are not run by themselves: the tests take the intent from the shadow
 * and build the next activity from it, or hand results back with receiveResult. Two @After methods
 * reset AppRun and the share-client flags between tests.
 */
package com.nortator.procalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.nortator.baselib.utils.CacheUtils;
import com.nortator.procalendar.AppRun;
import com.nortator.procalendar.R;
import com.nortator.procalendar.dialog.AppUpdateDialog;
import com.nortator.procalendar.dialog.AuthorizedDialog;
import com.nortator.procalendar.dialog.FeedbackDialog;
import com.nortator.procalendar.dialog.OfferProjectDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs from the home screen's menus and start: invite friends, feedback, permissions, app update, offer project. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class HomeMenuJobsTest {
    /**
     * Both storage permissions are granted together, and the permission results below report a
     * grant for each entry of the array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Login comes before launch so home starts with a member; the launched activity passes through
     * AppRun.updateOffered, and the update test reads the AppUpdateDialog from it.
     */
    private static HomePageActivity home() throws Exception {
        AppRun.standIn();
        AppRun.login("liming@example.com", "123456");
        return AppRun.updateOffered(AppRun.launch().get());
    }

    /**
     * The popup must be opened first, because the item views live in popupWindow's content view.
     */
    private static void menu(HomePageActivity home, int item) throws Exception {
        home.findViewById(R.id.toolbar_more).performClick();
        home.popupWindow.getContentView().findViewById(item).performClick();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms, running posted and delayed tasks due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String clip(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was copied this throws and the test
        // fails.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Feedback's save, without storage permission, leads through AuthorizedDialog to AuthorizedActivity. */
    private static Intent authorizedFromFeedback(HomePageActivity home) throws Exception {
        menu(home, R.id.pop_feedback);
        // dialog_bottom is the feedback dialog's save button; with storage not granted, it leads
        // on to the authorization dialog.
        AppRun.dialog(home, FeedbackDialog.class).getView().findViewById(R.id.dialog_bottom).performClick();
        // Idles so the AuthorizedDialog is shown before it is looked up.
        idle();
        // dialog_detail is the button that moves on to AuthorizedActivity.
        AppRun.dialog(home, AuthorizedDialog.class).getView().findViewById(R.id.dialog_detail).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthorizedActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @After
    public void quiet() throws Exception {
        AppRun.quiet();
    }

    @After
    public void noClientApps() {
        // Clears the WeChat flags set to true by the invite test, so later tests see no client
        // installed.
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, false);
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN_CIRCLE, false);
    }

    @Test
    public void inviteFriendsSharesTheInviteLinkToWeChatAndMoments() throws Exception {
        HomePageActivity home = home();
        menu(home, R.id.pop_invite);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(InviteFriendActivity.class.getName(), next.getComponent().getClassName());
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class, next).setup().get();
        // The flags are set only after the activity is built, right before the clicks, and both
        // shares still go through.
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN, true);
        UMShareAPI.setInstalledForTest(SHARE_MEDIA.WEIXIN_CIRCLE, true);
        // base_top shares to WeChat and base_bottom to Moments; each share must carry INVITE_URL
        // as its web link.
        invite.findViewById(R.id.base_top).performClick();
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.getLastShared().getPlatform());
        assertEquals(InviteFriendActivity.INVITE_URL, ((UMWeb) ShareAction.getLastShared().getMedia()).toUrl());
        invite.findViewById(R.id.base_bottom).performClick();
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.getLastShared().getPlatform());
        assertEquals(InviteFriendActivity.INVITE_URL, ((UMWeb) ShareAction.getLastShared().getMedia()).toUrl());
    }

    @Test
    public void feedbackCopiesTheServiceIdAndSavesTheQrPictureOnceStorageIsAllowed() throws Exception {
        HomePageActivity home = home();
        menu(home, R.id.pop_feedback);
        assertNotNull(AppRun.dialog(home, FeedbackDialog.class));
        // Merely opening the feedback dialog copies the service id and shows a toast, before any
        // button is pressed.
        assertEquals("example_service", clip(home));
        assertEquals("客服微信账号已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        Intent authorized = authorizedFromFeedback(home);
        // Permissions are granted before RESULT_OK is handed back, so home's save path finds
        // storage allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(home).receiveResult(authorized, Activity.RESULT_OK, null);
        assertEquals("保存成功", toast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must be the media-scan request; a path under the cache root pointing
        // to a non-empty file shows the picture was really written.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().startsWith(CacheUtils.getRootDir()));
        assertTrue(new File(scan.getData().getPath()).length() > 0);
    }

    @Test
    public void permissionsAskForStorageThenLocationThenNotificationSettingsAndEndWithTheResult() throws Exception {
        HomePageActivity home = home();
        Intent intent = authorizedFromFeedback(home);
        // Notifications are turned off so the walk goes past both permission steps to the settings
        // step.
        shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ActivityController<AuthorizedActivity> controller = Robolectric.buildActivity(AuthorizedActivity.class, intent).setup();
        AuthorizedActivity authorized = controller.get();
        ShadowActivity shadow = shadowOf(authorized);
        // The first request is not made during setup, so the test polls for it.
        assertTrue(AppRun.waitFor(() -> shadow.getLastRequestedPermission() != null));
        assertEquals(AuthorizedActivity.RC_STORAGE_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The result is delivered by hand, after the grant, so the activity finds storage allowed
        // and moves on to the location request.
        authorized.onRequestPermissionsResult(547, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(AuthorizedActivity.RC_LOCATION_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        authorized.onRequestPermissionsResult(548, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With notifications off, the last step opens the app's details settings page instead of
        // asking for a permission.
        assertTrue(AppRun.waitFor(() -> {
            Intent next = shadow.getNextStartedActivity();
            return next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction());
        }));

        shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        // Notifications are enabled and the activity is paused and resumed, as on a return from
        // settings; it must then finish with RESULT_OK.
        controller.pause().resume();
        assertTrue(AppRun.waitFor(authorized::isFinishing));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void permissionsLeftWithBackBeforeTheirStartAskNothing() throws Exception {
        Intent intent = authorizedFromFeedback(home());
        AuthorizedActivity authorized = Robolectric.buildActivity(AuthorizedActivity.class, intent).setup().get();
        // Back is pressed before the first request. Three seconds of idling run any delayed start,
        // yet no permission request may ever be recorded.
        authorized.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(authorized).getLastRequestedPermission());
    }

    @Test
    public void appUpdateShowsTheNewerVersionAndGoesToTheMarket() throws Exception {
        HomePageActivity home = home();
        AppUpdateDialog update = AppRun.dialog(home, AppUpdateDialog.class);
        // dialog_center holds the offered version and dialog_detail its release notes.
        assertEquals("2.3.0", ((TextView) update.getView().findViewById(R.id.dialog_center)).getText().toString());
        assertTrue(((TextView) update.getView().findViewById(R.id.dialog_detail)).getText().toString().contains("新增推送订阅"));
        update.getView().findViewById(R.id.dialog_right).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        // The market link is built from the app's own package name.
        assertEquals("market://details?id=" + home.getPackageName(), market.getDataString());
    }

    @Test
    public void offerProjectCopiesTheLinkAndSaysSo() throws Exception {
        HomePageActivity home = home();
        // ll_mine switches to the mine tab, which holds the upload-project entry.
        home.findViewById(R.id.ll_mine).performClick();
        home.findViewById(R.id.mine_ll_upload_project).performClick();
        idle();
        AppRun.dialog(home, OfferProjectDialog.class).getView().findViewById(R.id.dialog_bottom).performClick();
        // The copied text must equal the string resource exactly.
        assertEquals(home.getString(R.string.dialog_offer_project_link), clip(home));
        assertEquals("链接已复制到剪贴板", toast());
    }
}
