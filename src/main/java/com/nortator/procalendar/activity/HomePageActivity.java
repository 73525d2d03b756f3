/*
 * Runs the home screen: three fragments (hall, box and mine) share one frame and are swapped by
 * hide/show transactions, while selectTab keeps the tab highlights and the matching toolbar in
 * step. onCreate registers for EventBus events and builds the views before the fragments. It then
 * starts the daily-active report, which may first refresh an expiring login token, and the app
 * version check. onResume and the event handlers keep the unread badge, the cached data and the
 * profile header current, clearing the cache through CacheUtils and asking the hall and box
 * fragments to reload or reset. Each network call goes through HttpRequest with common headers
 * from ConstantApi and acts only on a successful response.
 */
package com.nortator.procalendar.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.DoubleUtils;
import com.nortator.baselib.utils.PackageUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.BuildConfig;
import com.nortator.procalendar.R;
import com.nortator.procalendar.customview.BadgeImageView;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.customview.StateLinearLayout;
import com.nortator.procalendar.databean.MyCodeBean;
import com.nortator.procalendar.databean.ProjectHallBean;
import com.nortator.procalendar.dialog.AppUpdateDialog;
import com.nortator.procalendar.event.HomeTabChange;
import com.nortator.procalendar.event.UnreadMessageRefresh;
import com.nortator.procalendar.event.UserStateChangeEvent;
import com.nortator.procalendar.fragment.MyProjectBoxFragment;
import com.nortator.procalendar.fragment.ProjectHallFragment;
import com.nortator.procalendar.fragment.ProjectMineFragment;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.procalendar.util.MessageRefreshUtil;
import com.nortator.umeng.UmengDeviceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面，包含了导航和不同的Fragment
 */

public class HomePageActivity extends BaseMenuActivity implements View.OnClickListener {

    /**
     * These tags let initFragments find the same fragment objects again after the activity is
     * recreated, so each tag must stay distinct.
     */
    public static final String FRAGMENT_HALL_TAG = "fragment_hall";
    public static final String FRAGMENT_BOX_TAG = "fragment_box";
    public static final String FRAGMENT_MINE_TAG = "fragment_mine";

    /**
     * Each fragment is created or restored once in initFragments and lives as long as the
     * activity; a tab switch only hides and shows it.
     */
    private MyProjectBoxFragment boxFragment;
    private ProjectHallFragment hallFragment;
    private ProjectMineFragment mineFragment;

    /**
     * Shows the unread notification count; its current number is compared with counts from the
     * server to decide whether cached data is stale.
     */
    private BadgeImageView badgeImage;
    private AppCompatImageView moreButton;
    private StateLinearLayout baseLeftTab;
    private StateLinearLayout baseRightTab;
    private StateLinearLayout mineTab;

    private CircleImage toolbarAvatar;
    private CircleImage mineAvatar;
    private AppCompatTextView toolbarNickname;
    private AppCompatTextView mineNickname;

    /**
     * Order matters here: EventBus registers before initViews, which is why onUserStateChanged
     * checks for null views, and initViews must run before initFragments because selectTab uses
     * the tab views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.base_status_bar), 0);
        EventBus.getDefault().register(this);
        initViews();
        initFragments(savedInstanceState);
        reportDailyActive();
        // A click on the keti view copies the member's identifiers to the clipboard; see its case
        // in onClick.
        findViewById(R.id.keti).setOnClickListener(this);
        checkAppUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A main-page change takes precedence: the cache is cleared, the hall reloads, the box is
        // reset and the toolbar avatar and nickname are redrawn. On such a resume the message and
        // hall-tag checks in the else branch are skipped.
        if (PreferenceUtils.getInstance().consumeMainPageChanged()) {
            CacheUtils.deleteRecursive(this, null);
            hallFragment.loadProjects(false);
            boxFragment.showEmpty(false);
            ImageLoader.getInstance().displayImage(MemberManager.getInstance().getMember().avatar, toolbarAvatar);
            if (MemberManager.getInstance().isValid()) {
                toolbarNickname.setText(
                        String.format(getString(R.string.home_toolbar_nickname), MemberManager.getInstance().getNickname()));
            } else {
                toolbarNickname.setText("未登录");
            }
        } else {
            // The unread count, push token and invite-code count are refreshed only when
            // MessageRefreshUtil asks for it; refreshMessageCount(true) also clears the cache if
            // the count changed.
            if (MessageRefreshUtil.needRefresh()) {
                refreshMessageCount(true);
                refreshDeviceToken();
                loadInviteCodeCount();
            }
            if (PreferenceUtils.getInstance().consumeHallTagChanged()) {
                CacheUtils.deleteRecursive(this, null);
                hallFragment.loadProjects(false);
            }
        }
    }

    /** 刷新推送Token */
    private void refreshDeviceToken() {
        // Nothing is sent for a logged-out user, or while the push service has not yet produced a
        // device token.
        if (!MemberManager.getInstance().isValid()) {
            return;
        }
        if (TextUtils.isEmpty(UmengDeviceUtil.getInstance().getDeviceToken())) {
            return;
        }
        // The post carries only the common headers, and its response is left to the default
        // JsonRequestCallback handling.
        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        HttpRequest.post(ConstantApi.URL_DEVICE_TOKEN, requestParams,
                new JsonRequestCallback("refresh device token"));
    }

    /**
     * 请求我的邀请码数量
     */
    private void loadInviteCodeCount() {
        // The stored count is the length of the parsed data array, so an empty array stores 0; a
        // failed response leaves the stored count unchanged.
        RequestParams requestParams =
                ConstantApi.withCommonHeaders(this);
        HttpRequest.get(ConstantApi.inviteCodeListsUrl, requestParams,
                new JsonRequestCallback("邀请码数量") {
                    @Override
                    public void handleJson(JSONObject response) {
                        if (ConstantApi.isSuccess(response)) {
                            String dataStr = response.getString("data");
                            List<MyCodeBean> myCodeBeanList = JSON.parseArray(dataStr, MyCodeBean.class);
                            PreferenceUtils.getInstance().setMineInviteCodeNum(myCodeBeanList.size());
                        }
                    }
                });
    }

    /**
     * 刷新未读消息
     *
     * @param clearCache 数量变化时是否清除缓存并刷新项目盒子
     */
    public void refreshMessageCount(final boolean clearCache) {
        // The badge, the stored total and the cache are touched only when the server count differs
        // from the badge. Example: with the badge at 3 and a server count of 5, the badge and
        // stored total become 5 and, with clearCache true, the cache is cleared and the box reset;
        // a server count of 3 changes nothing.
        RequestParams requestParams =
                ConstantApi.withCommonHeaders(HomePageActivity.this);
        HttpRequest.post(ConstantApi.notificationsUrl, requestParams,
                new JsonRequestCallback("刷新消息") {
                    @Override
                    public void handleJson(JSONObject response) {
                        if (ConstantApi.isSuccess(response)) {
                            JSONObject data = response.getJSONObject("data");
                            // getIntValue gives 0 when the key is absent, which would set a
                            // nonzero badge back to 0.
                            int allNoticeCount = data.getIntValue("all_notice_count");
                            if (allNoticeCount != badgeImage.getBadgeNum()) {
                                badgeImage.setBadgeNum(allNoticeCount);
                                PreferenceUtils.getInstance().setBoxTotalMessage(allNoticeCount);
                                if (clearCache) {
                                    CacheUtils.deleteRecursive(HomePageActivity.this, null);
                                    boxFragment.showEmpty(false);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * After the base logout, the badge is set to 0 so no stale count stays visible.
     */
    @Override
    public void logoutUser() {
        super.logoutUser();

        badgeImage.setBadgeNum(0);
    }

    /**
     * Answers by which fragment is visible: RIGHT_TAB for the box, LEFT_TAB for the hall. With the
     * mine fragment shown, or with none visible, it returns -1, since MINE_TAB is never returned.
     */
    public int getCurrentTab() {
        if (boxFragment != null && boxFragment.isVisible()) {
            return RIGHT_TAB;
        }
        if (hallFragment != null && hallFragment.isVisible()) {
            return LEFT_TAB;
        }
        return -1;
    }

    /** 用项目大厅接口返回的数量更新角标，并缓存起来(PreferenceUtils.getInstance().setBoxTotalMessage) */
    public void updateBadgeFromHall(ProjectHallBean hallBean) {
        // Unlike refreshMessageCount, this writes the badge and the stored total every time; only
        // the cache clearing depends on a change. Example: with the badge at 2 and a hall count of
        // 2, it writes 2 again and keeps the cache.
        int messages = hallBean.getAll_notice_count();
        if (badgeImage.getBadgeNum() != messages) {
            // 角标更新了需要清除缓存
            CacheUtils.deleteRecursive(this, null);
            boxFragment.showEmpty(false);
        }
        badgeImage.setBadgeNum(messages);
        PreferenceUtils.getInstance().setBoxTotalMessage(hallBean.getAll_notice_count());
    }

    @Override
    protected void onDestroy() {
        // Unregistering is wrapped so that a failure is only printed and super.onDestroy still
        // runs.
        try{
        EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // 首页菜单总带邀请项，登录/退出项按调用方决定
    @Override
    public void showPopupMenu(View anchor, boolean showInvite, boolean skipLogin) {
        super.showPopupMenu(anchor, true, skipLogin);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // These lookups must finish before selectTab or any event handler uses the fields.
        badgeImage = findViewById(R.id.base_bar);
        moreButton = findViewById(R.id.toolbar_more);

        baseLeftTab = findViewById(R.id.base_left);
        baseRightTab = findViewById(R.id.base_right);
        mineTab = findViewById(R.id.ll_mine);

        findViewById(R.id.mine_toolbar).setOnClickListener(this);
        toolbarAvatar = findViewById(R.id.toolbar_avatar);
        // The avatar is drawn from the current member whether or not the login is valid; only the
        // nickname text depends on isValid.
        ImageLoader.getInstance()
                .displayImage(MemberManager.getInstance().getMember().avatar, toolbarAvatar);
        toolbarNickname = findViewById(R.id.toolbar_nickname);
        if (MemberManager.getInstance().isValid()) {
            toolbarNickname.setText(
                    String.format(getString(R.string.home_toolbar_nickname), MemberManager.getInstance().getNickname()));
        } else {
            toolbarNickname.setText("未登录");
        }
        mineAvatar = findViewById(R.id.mine_avatar);
        mineNickname = findViewById(R.id.mine_nickname);
        ImageLoader.getInstance()
                .displayImage(MemberManager.getInstance().getMember().avatar, mineAvatar);
        // The mine header shows the member's nickname as returned; onUserStateChanged replaces it
        // with 未登录 on logout.
        mineNickname.setText(MemberManager.getInstance().getNickname());

        baseLeftTab.setOnClickListener(this);
        baseRightTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
        findViewById(R.id.toolbar_search).setOnClickListener(this);
        findViewById(R.id.toolbar_subscribe).setOnClickListener(this);
        findViewById(R.id.mybox_toolbar).setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * A recreated activity gets its fragments back by tag, while a fresh start creates them.
     * Either way, each fragment is added only if it is not already attached, so a restore never
     * adds duplicates to the frame.
     */
    private void initFragments(Bundle savedInstanceState) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState != null) {
            boxFragment = (MyProjectBoxFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOX_TAG);
            hallFragment = (ProjectHallFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_HALL_TAG);
            mineFragment = (ProjectMineFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MINE_TAG);
            // A restored hall fragment is a new object without its home page link, so it is linked
            // again here; one not found is made and linked below.
            if (hallFragment != null) {
                hallFragment.setHomeActivity(this);
            }
        }

        if (hallFragment == null) {
            hallFragment = new ProjectHallFragment();
            hallFragment.setHomeActivity(this);
        }

        if (boxFragment == null) {
            boxFragment = new MyProjectBoxFragment();
        }

        if (mineFragment == null) {
            mineFragment = new ProjectMineFragment();
        }

        if (!hallFragment.isAdded()) {
            fragmentTransaction.add(R.id.base_frame, hallFragment, FRAGMENT_HALL_TAG);
        }

        if (!boxFragment.isAdded()) {
            fragmentTransaction.add(R.id.base_frame, boxFragment, FRAGMENT_BOX_TAG);
        }

        if (!mineFragment.isAdded()) {
            fragmentTransaction.add(R.id.base_frame, mineFragment, FRAGMENT_MINE_TAG);
        }

        // Whichever tab was showing before a restore, the hall is shown and the others hidden, and
        // selectTab(LEFT_TAB) makes the toolbar match.
        fragmentTransaction.hide(boxFragment)
                .hide(mineFragment)
                .show(hallFragment)
                .commit();
        selectTab(LEFT_TAB);
    }

    private void checkAppUpdate() {
        RequestParams requestParams = ConstantApi.withCommonHeaders(this);
        requestParams.addFormDataPart("platform", 2);
        requestParams.addFormDataPart("app", 2);
        HttpRequest.get(ConstantApi.URL_APP_VERSION, requestParams,
                new JsonRequestCallback("版本更新信息"){
                    @Override
                    public void handleJson(JSONObject response) {
                        if(ConstantApi.isSuccess(response)) {
                            JSONObject data = response.getJSONObject("data");
                            String version = data.getString("version");
                            String content = data.getString("content");
                            // Both version strings are split on dots, and their first three parts
                            // are compared as integers: major, then minor, then patch.
                            String[] needVs = version.split("\\.");
                            // The running version is the package's version name.
                            String[] curVs = BuildConfig.VERSION_NAME.split("\\.");

                            // Each of the three checks returns when the running version is not
                            // older than the server's. Example: running 1.2.3 against 1.3.0 passes
                            // all three checks (same major, minor 2 below 3), so the dialog shows.
                            // Running 1.3.0 against 1.2.9 returns at the minor check, and equal
                            // versions return at the third check.
                            if (Integer.parseInt(curVs[0]) > Integer.parseInt(needVs[0])) {
                                return;
                            }

                            if (Integer.parseInt(curVs[0]) == Integer.parseInt(needVs[0])
                                    && Integer.parseInt(curVs[1]) > Integer.parseInt(needVs[1])) {
                                return;
                            }

                            if (Integer.parseInt(curVs[0]) == Integer.parseInt(needVs[0])
                                    && Integer.parseInt(curVs[1]) == Integer.parseInt(needVs[1])
                                    && Integer.parseInt(curVs[2]) >= Integer.parseInt(needVs[2])) {
                                return;
                            }

                            AppUpdateDialog appUpdateDialog = new AppUpdateDialog();
                            // Only a listener type of -20000 opens the app market; any other type
                            // does nothing here.
                            appUpdateDialog.setListener(type -> {
                                if (type == -20000) {
                                    PackageUtils.goToMarket(HomePageActivity.this);
                                }
                            });
                            appUpdateDialog.setCenterMessage(version);
                            appUpdateDialog.setDetailMessage(content);
                            HomePageActivity.this.showDialogFragment(appUpdateDialog);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Any open popup closes before each click is handled, so taps on the popup menu's own
        // items also dismiss it.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        switch (v.getId()) {
            // Each tab case shows its own fragment and hides the other two in one transaction,
            // then calls selectTab to update the highlights and toolbars.
            case R.id.base_left:
                getSupportFragmentManager().beginTransaction()
                        .show(hallFragment)
                        .hide(boxFragment)
                        .hide(mineFragment)
                        .commit();
                selectTab(LEFT_TAB);
                break;
            // 显示项目盒子(MyProjectBoxFragment)
            case R.id.base_right:
                // If the login check or the bound-account check fails, the current tab stays
                // showing; each check receives the same action key.
                if (!MemberManager.getInstance().checkLogin(this, "enter_mine_box")) {
                    break;
                }
                if (!requireBoundAccount("enter_mine_box")) {
                    break;
                }
                getSupportFragmentManager().beginTransaction()
                        .show(boxFragment)
                        .hide(hallFragment)
                        .hide(mineFragment)
                        .commit();
                selectTab(RIGHT_TAB);
                break;
            case R.id.ll_mine:
                if (!MemberManager.getInstance().checkLogin(this, "enter_mine")) {
                    break;
                }
                if (!requireBoundAccount("enter_mine")) {
                    break;
                }
                // For this tab, selectTab runs 10 ms later, posted through moreButton, while the
                // fragment switch is committed at once.
                moreButton.postDelayed(() -> selectTab(MINE_TAB), 10);
                getSupportFragmentManager().beginTransaction()
                        .show(mineFragment)
                        .hide(boxFragment)
                        .hide(hallFragment)
                        .commit();
                break;
            case R.id.toolbar_subscribe:
                if (!MemberManager.getInstance().checkLogin(this, "filter_project")) {
                    break;
                }
                if (!requireBoundAccount("filter_project")) {
                    break;
                }
                startActivity(new Intent(this, ProjectFilterActivity.class));
                break;
            case R.id.toolbar_search:
                // Search opens with no login check, unlike the subscribe filter above.
                startActivity(new Intent(this, ProjectSearchActivity.class));
                break;
            case R.id.mine_toolbar:
                startActivity(new Intent(this, PersonalInfoActivity.class));
                break;
            // 项目盒子工具栏：未登录时进入登录页
            case R.id.mybox_toolbar:
                if (!MemberManager.getInstance().isValid()) {
                    // Request code REQUEST_LOGIN marks the login result. For a logged-in user this click
                    // does nothing.
                    startActivityForResult(new Intent(HomePageActivity.this, LoginActivity.class), REQUEST_LOGIN);
                }
                break;
            case R.id.toolbar_more:
                // Passing true for showInvite agrees with the override above, which forces it on
                // anyway.
                showPopupMenu(moreButton, true, false);
                break;
            case R.id.pop_invite:
                startActivity(new Intent(this, InviteFriendActivity.class));
                break;
            case R.id.pop_feedback:
                showFeedbackDialog();
                break;
            case R.id.pop_login:
                logout();
                break;
            // 复制用户信息
            case R.id.keti:
                // The clipboard text is built only when DoubleUtils.isDoubleClick() returns true
                // and joins the member id, push device token and login token. Without a clipboard
                // service the method returns with no toast.
                if (DoubleUtils.isDoubleClick()) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("data",
                            "userId:" + MemberManager.getInstance().getId() +
                                    " ;deviceToken:" + UmengDeviceUtil.getInstance().getDeviceToken() +
                                    " ;token:" + MemberManager.getInstance().getToken());
                    if (cmb == null) {
                        return;
                    }
                    cmb.setPrimaryClip(clipData);

                    showToast("已复制到剪贴板");
                }
                break;
        }
    }

    /**
     * These indexes are shared by selectTab, getCurrentTab and onTabChange, which compares each
     * event index against LEFT_TAB.
     */
    private static final int LEFT_TAB = 0;
    private static final int RIGHT_TAB = 1;
    private static final int MINE_TAB = 2;

    /**
     * Each case selects one tab view and shows only its toolbar; an index outside the three leaves
     * everything as it was.
     */
    private void selectTab(int index) {
        switch (index) {
            case LEFT_TAB:
                baseLeftTab.setSelected(true);
                baseRightTab.setSelected(false);
                mineTab.setSelected(false);

                findViewById(R.id.hall_toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.mybox_toolbar).setVisibility(View.GONE);
                findViewById(R.id.mine_toolbar).setVisibility(View.GONE);
                break;
            case RIGHT_TAB:
                baseLeftTab.setSelected(false);
                baseRightTab.setSelected(true);
                mineTab.setSelected(false);

                findViewById(R.id.hall_toolbar).setVisibility(View.GONE);
                findViewById(R.id.mybox_toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.mine_toolbar).setVisibility(View.GONE);
                break;
            case MINE_TAB:
                baseLeftTab.setSelected(false);
                baseRightTab.setSelected(false);
                mineTab.setSelected(true);

                findViewById(R.id.hall_toolbar).setVisibility(View.GONE);
                findViewById(R.id.mybox_toolbar).setVisibility(View.GONE);
                findViewById(R.id.mine_toolbar).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing the home page, so its
        // fragments and state remain.
        moveTaskToBack(true);
    }

    /**
     * 日活
     */
    private void reportDailyActive() {
        // The token refresh is only started here and runs asynchronously, so the check below still
        // sees the current token, not a refreshed one.
        refreshTokenIfExpired();
        if (TextUtils.isEmpty(MemberManager.getInstance().getMember().token)) {
            return;
        }

        // The yyyyMMdd key changes once per local day, and the report is posted only when
        // setDailyLauncherAction returns true for today's key.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayKey = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        if (PreferenceUtils.getInstance().setDailyLauncherAction(todayKey)) {
            JSONArray jsonArray = new JSONArray();
            JSONObject extra = new JSONObject();
            // A single event, with an empty extra object and a timestamp in whole seconds, is sent
            // as a one-element JSON array in the records field.
            JSONObject loadEvent =
                    ConstantApi.buildEvent("keti_per_day_active",
                            System.currentTimeMillis() / 1000, extra);
            jsonArray.add(loadEvent);

            RequestParams requestParams = ConstantApi.withCommonHeaders(this);
            requestParams.addFormDataPart("records", JSON.toJSONString(jsonArray));
            HttpRequest.post(ConstantApi.creditRecordUrl, requestParams,
                    new JsonRequestCallback("日活") {
                        @Override
                        public void handleJson(JSONObject response) {
                            if (ConstantApi.isSuccess(response)) {
                                JSONObject data = response.getJSONObject("data");
                                int awardTotal = data.getIntValue("award_total");
                                // A toast appears only when the award is above zero; a missing
                                // award_total reads as 0 and shows nothing.
                                if (awardTotal > 0) {
                                    HomePageActivity.this.showToast(String.format(HomePageActivity.this.getString(R.string.reward_daily_launcher),
                                            awardTotal));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String msg) {
                            super.onFailure(errorCode, msg);
                        }
                    });
        }
    }

    private void refreshTokenIfExpired() {
        if (TextUtils.isEmpty(MemberManager.getInstance().getToken())) {
            return;
        }
        // 五天内过期时刷新
        if (MemberManager.getInstance().getMember().expire_sec < System.currentTimeMillis() / 1000 + 5 * 24 * 60 * 60) {
            RequestParams requestParams = ConstantApi.withCommonHeaders(this);
            requestParams.addFormDataPart("refresh_token", MemberManager.getInstance().getMember().refresh_token);
            requestParams.addFormDataPart("token", MemberManager.getInstance().getToken());
            HttpRequest.post(ConstantApi.URL_REFRESH_TOKEN, requestParams,
                    new JsonRequestCallback("刷新Token") {
                        @Override
                        public void handleJson(JSONObject response) {
                            // A non-success answer ends the session: logoutUser resets the badge,
                            // logout runs next, then the expiry toast shows. A network failure
                            // only shows a toast and keeps the login.
                            if (ConstantApi.isSuccess(response)) {
                                JSONObject data = response.getJSONObject("data");
                                MemberManager.getInstance().updateToken(data);
                            } else {
                                HomePageActivity.this.logoutUser();
                                HomePageActivity.this.logout();
                                HomePageActivity.this.showToast(R.string.login_state_expire);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String msg) {
                            super.onFailure(errorCode, msg);
                            HomePageActivity.this.showToastWithIcon(HomePageActivity.this.getString(R.string.network_server_failure),
                                    R.drawable.ic_toast_failed);
                        }
                    });
        }
    }

    /**
     * 用户登录状态变化后，刷新头像和昵称
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserStateChanged(UserStateChangeEvent userStateChangeEvent) {
        // The views can still be null because EventBus registration comes before initViews in
        // onCreate; only the toolbar fields are checked.
        if (toolbarAvatar == null || toolbarNickname == null) {
            return;
        }

        ImageLoader.getInstance().displayImage(MemberManager.getInstance().getMember().avatar, mineAvatar);
        ImageLoader.getInstance()
                .displayImage(MemberManager.getInstance().getMember().avatar, toolbarAvatar);
        mineNickname.setText(MemberManager.getInstance().getNickname());
        toolbarNickname.setText(MemberManager.getInstance().getNickname());

        // On login, refreshing the header is all that happens. On logout, the cache is cleared,
        // the hall reloads, the box gets showEmpty(true) and both nicknames are overwritten with
        // 未登录.
        if (userStateChangeEvent.isLogin()) {
            return;
        }

        CacheUtils.deleteRecursive(this, null);
        if (hallFragment != null) {
            hallFragment.loadProjects(false);
        }
        if (boxFragment != null) {
            boxFragment.showEmpty(true);
        }
        mineNickname.setText("未登录");
        toolbarNickname.setText("未登录");
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTabChange(HomeTabChange homeTabChange) {
        // Only the hall (LEFT_TAB) is handled; other indexes are ignored.
        if (homeTabChange.getIndex() == LEFT_TAB) {
            // commitAllowingStateLoss lets the switch go through even if the event arrives after
            // the activity's state has been saved, where commit would throw.
            getSupportFragmentManager().beginTransaction()
                    .show(hallFragment)
                    .hide(boxFragment)
                    .hide(mineFragment)
                    .commitAllowingStateLoss();
            selectTab(LEFT_TAB);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageRead(UnreadMessageRefresh messageRefresh) {
        // Every read-message event refreshes the count with clearCache true, so a changed count
        // also resets the box.
        refreshMessageCount(true);
    }

}
