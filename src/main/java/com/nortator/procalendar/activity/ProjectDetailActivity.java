/*
 * Shows the detail page for one project, whose id comes from an intent extra, and lets the user
 * join or quit it, open its published results, offer a publish link and subscribe to per-stage
 * alarms. loadProjectDetail is the single way data arrives: its success callback replaces
 * projectDetail, then calls updateSubscribeSwitch and then bindDetail, which fills every view and
 * the horizontal alarm timeline. Selecting a timeline stage rewrites now_status and the shown
 * alarm date, time and switch. Toggling the switch sends an open or close request, unless
 * listenSwitch is false, as it is while updateAlarmSwitch sets the state in code.
 * needRefreshOnExit and hasMessage decide what exitPage reports when the page closes, and the
 * static buildDetailText turns the detail HTML into styled text with in-app links.
 */
package com.nortator.procalendar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.PackageUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.baselib.utils.TextStyleUtils;
import com.nortator.procalendar.ProApplication;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.AlarmAdapter;
import com.nortator.procalendar.callback.HtmlTagStyler;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.customview.ExpandableTextView;
import com.nortator.procalendar.customview.ImageTextView;
import com.nortator.procalendar.customview.TouchableSpan;
import com.nortator.procalendar.customview.VerticalSwipeRefreshLayout;
import com.nortator.procalendar.customview.SpaceItemDecoration;
import com.nortator.procalendar.databean.ProjectDetailBean;
import com.nortator.procalendar.dialog.CancelJoinedProDialog;
import com.nortator.procalendar.dialog.OfferPublishLinkDialog;
import com.nortator.procalendar.dialog.OptionThreeDialog;
import com.nortator.procalendar.event.UnreadMessageRefresh;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.umeng.UmengDeviceUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * @desc 课题详情
 **/
@SuppressLint("Registered")
public abstract class ProjectDetailActivity extends BaseToolBarActivity implements SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent extra keys: onCreate reads the project id and initMessageBadge reads the has-message
     * flag.
     */
    public static final String PARAM_PROJECT_ID = "project_id";
    public static final String PARAM_HAS_MESSAGE = "has_message";
    public static final String PARAM_NOT_READ_MESSAGE_NUM = "not_read_message_num";
    public static final String PARAM_ACTIVITY_TYPE = "activity_type";
    /**
     * Tag value put on joinButton by bindDetail; onClick compares the tag with it to choose the
     * publish-link dialog over the join flow or the results page.
     */
    private static final String OFFER_PUBLISH_LINK = "offer_publish_link";

    /**
     * Project id from the launching intent, sent as sub_id in the detail, quit, alarm and award
     * requests.
     */
    String projectId;
    /**
     * Null until the first successful load; onResume, showPopupMenu and onCheckedChanged check for
     * null before using it.
     */
    ProjectDetailBean projectDetail;
    /**
     * Set by initMessageBadge; exitPage then posts UnreadMessageRefresh so other screens recount
     * unread messages.
     */
    public boolean hasMessage;
    AppCompatButton joinButton;
    public ImageTextView peopleJoinedView;
    public SwitchCompat subscribeSwitch;
    ScrollView scrollView;
    private LinearLayout emptyLayout;
    private AppCompatTextView projectTitleView;
    private AppCompatTextView deadlineView;
    private AppCompatTextView barView;
    private AppCompatTextView alarmDateView;
    private AppCompatTextView alarmTimeView;
    private AppCompatTextView alarmCountView;
    private ExpandableTextView detailText;
    private RecyclerView recyclerView;
    private AlarmAdapter adapter;

    private LinearLayout joinedPeopleContainer;
    private VerticalSwipeRefreshLayout refreshLayout;

    private AppCompatImageView avatarView;
    private AppCompatTextView providerNameView;
    private AppCompatTextView awardPriceView;
    private PopupWindow publishLinkTipWindow;

    private View translateView;
    private AppCompatImageView skeletonView;

    /**
     * Set only after a successful quit; exitPage then marks the main page changed and returns
     * RESULT_OK instead of just finishing.
     */
    boolean needRefreshOnExit = false;
    /**
     * The project's 1-based stage as of the last bind; updateSwitchVisibility hides the alarm
     * switch for stages before it.
     */
    private int currentStatus = 1;
    /**
     * Cleared only while updateAlarmSwitch sets the switch in code, so onCheckedChanged ignores
     * that change and sends no request.
     */
    boolean listenSwitch = true;

    /**
     * Order matters: projectId must be read before loadProjectDetail sends it, and initViews must
     * run first because loading touches the refresh layout and skeleton views. The first load
     * shows the skeleton rather than the spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectId = getIntent().getStringExtra(PARAM_PROJECT_ID);
        titleView.setText(getResources().getString(R.string.project_detail));
        initViews();
        initMessageBadge();
        loadProjectDetail(true);
    }

    /**
     * Only the stored intent is replaced, so later getIntent calls see the new extras; the page
     * does not reload here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.activity_project_detail, parent, false);
    }

    /**
     * Looks up all views and wires listeners; the tip text has characters 11 to 14 coloured. The
     * retry button on the empty layout reloads with the spinner instead of the skeleton.
     */
    private void initViews() {
        avatarView = findViewById(R.id.avatar_provider);
        providerNameView = findViewById(R.id.name_provider);
        awardPriceView = findViewById(R.id.award_price);
        projectTitleView = findViewById(R.id.base_top);
        deadlineView = findViewById(R.id.base_dead_line);
        barView = findViewById(R.id.base_bar);
        detailText = findViewById(R.id.expand_container);
        recyclerView = findViewById(R.id.base_recycler);
        alarmDateView = findViewById(R.id.alarm_date);
        alarmTimeView = findViewById(R.id.alarm_time);
        joinButton = findViewById(R.id.base_bottom);
        findViewById(R.id.base_share).setOnClickListener(this);
        scrollView = findViewById(R.id.scrollView);
        emptyLayout = findViewById(R.id.base_empty);
        findViewById(R.id.detail_empty_btn).setOnClickListener(v -> loadProjectDetail(false));
        ((AppCompatTextView) findViewById(R.id.tv_award_tip)).setText(
                TextStyleUtils.foregroundColor(getString(R.string.project_detail_upload_desc),
                        getResources().getColor(R.color.yellow_fdb949), 11, 14));
        peopleJoinedView = findViewById(R.id.base_frame);
        joinedPeopleContainer = findViewById(R.id.base_linear);
        subscribeSwitch = findViewById(R.id.switchcompat);
        alarmCountView = findViewById(R.id.alarm_count);
        refreshLayout = findViewById(R.id.base_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.base_blue));
        refreshLayout.setDistanceToTriggerSync(CharUtils.dipToPx(this, 40));
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        refreshLayout.setOnRefreshListener(this);
        translateView = findViewById(R.id.translate_view);
        skeletonView = findViewById(R.id.skeleton_loading);

        subscribeSwitch.setOnCheckedChangeListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_upload).setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // extraData is the 0-based index of the tapped stage and now_status becomes that index
        // plus 1. For example, tapping index 2 sets now_status to 3 and shows alarm 2's date, time
        // and subscription state.
        adapter = new AlarmAdapter(this, new PerformItemListener<Integer>() {
            @Override
            public void onPerformItem(int actionCode, Integer extraData) {
                // an alarm stage was selected in the timeline
                if (actionCode == AlarmAdapter.ALARM_SELECT_EVENT) {
                    // A missing alarm entry or a malformed time is caught here and only printed,
                    // so views updated before the failure keep their new values.
                    try {
                        projectDetail.setNow_status(extraData + 1);
                        // Index 4, the fifth stage, without a public location or alarm time shows
                        // the not-public text and hides the time, switch and divider.
                        if (extraData == 4 && (TextUtils.isEmpty(projectDetail.getPublic_location()) || TextUtils.isEmpty(projectDetail.getAlarm().get(4).getAlarm_time()))) {
                            alarmDateView.setText(getString(R.string.project_detail_not_public));
                            alarmTimeView.setVisibility(View.INVISIBLE);
                            subscribeSwitch.setVisibility(View.INVISIBLE);
                            findViewById(R.id.view_alarm_divide).setVisibility(View.INVISIBLE);
                        } else {
                            if ((extraData == 4) && (!TextUtils.isEmpty(projectDetail.getPublic_location()))) {
                                // alarm_time is split at the space into date and time, and the
                                // time is cut at its last colon, so a time part of 09:30:00 shows
                                // as 09:30.
                                String[] splits = projectDetail.getAlarm().get(4).getAlarm_time().split(" ");
                                alarmDateView.setText(splits[0]);
                                // If there is no space, splits[1] throws and the old time text
                                // stays while the date is already updated.
                                try {
                                    String time = splits[1];
                                    time = time.substring(0, time.lastIndexOf(':'));
                                    alarmTimeView.setText(time);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                updateAlarmSwitch(projectDetail.getAlarm().get(4).getIs_subscribed() == 1);
                                updateSwitchVisibility(extraData + 1);
                                alarmTimeView.setVisibility(View.VISIBLE);
                                findViewById(R.id.view_alarm_divide).setVisibility(View.VISIBLE);
                            } else {
                                // now_status minus 1 equals extraData, set just above, so this
                                // reads the tapped stage's alarm.
                                String[] splits = projectDetail.getAlarm().get(projectDetail.getNow_status() - 1).getAlarm_time().split(" ");
                                alarmDateView.setText(splits[0]);
                                try {
                                    String time = splits[1];
                                    time = time.substring(0, time.lastIndexOf(':'));
                                    alarmTimeView.setText(time);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                updateAlarmSwitch(projectDetail.getAlarm().get(projectDetail.getNow_status() - 1).getIs_subscribed() == 1);
                                updateSwitchVisibility(extraData + 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(LinearLayoutManager.HORIZONTAL, 30, true, 0));
    }

    /**
     * selected is a 1-based stage. Stages before currentStatus hide the switch, and later ones
     * show it only when the user has joined; otherwise visibility is left unchanged. With
     * currentStatus 3, selecting 2 hides it and selecting 3 or 4 shows it for a joined user.
     */
    private void updateSwitchVisibility(int selected) {
        if (selected < currentStatus) {
            subscribeSwitch.setVisibility(View.INVISIBLE);
        } else if (projectDetail.getIs_joined() == 1) {
            if (selected >= currentStatus) {
                subscribeSwitch.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-applies switch visibility on return to the page, since login or join state may have
     * changed elsewhere; it does nothing before the first load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (projectDetail == null) {
            return;
        }
        if (MemberManager.getInstance().isValid() && projectDetail.getIs_joined() == 1) {
            // Selected position 4 hides the switch unless subject_status is 4; otherwise a
            // logged-in joined user sees it.
            if ((adapter.getSelectedPosition() == 4) &&
                    (projectDetail.getSubject_status() != 4)) {
                subscribeSwitch.setVisibility(View.GONE);
            } else {
                subscribeSwitch.setVisibility(View.VISIBLE);
            }
        } else {
            subscribeSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The publish-link tip, if still up, goes with the page.
        if (publishLinkTipWindow != null) {
            publishLinkTipWindow.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Public refresh entry that uses the pull-to-refresh spinner rather than the skeleton.
     */
    public void reloadProjectDetail() {
        loadProjectDetail(false);
    }

    /**
     * For the join button, the tag set by bindDetail picks the action: an empty tag runs the join
     * flow, OFFER_PUBLISH_LINK opens the publish-link dialog, and any other string is opened as
     * the results page URL.
     */
    @Override
    public void onClick(View v) {
        if (R.id.tv_feedback == v.getId()) {
            showFeedbackDialog();
        } else if (R.id.tv_upload == v.getId()) {
            showOfferProjectDialog();
        } else if (R.id.base_bottom == v.getId()) {
            // The cast relies on bindDetail only ever setting String tags on this button.
            if (TextUtils.isEmpty((String) v.getTag()) || OFFER_PUBLISH_LINK.equals(v.getTag())) {
                if (OFFER_PUBLISH_LINK.equals(v.getTag())) {
                    OfferPublishLinkDialog publishLinkDialog = new OfferPublishLinkDialog();
                    publishLinkDialog.setSubjectId(projectDetail.getId());
                    publishLinkDialog.setListener(actionId -> {
                        if (actionId == -20000) {
                            showToastWithIcon(R.string.dialog_offer_publish_link_success, R.drawable.ic_toast_success);
                        }
                    });
                    showDialogFragment(publishLinkDialog);
                } else {
                    // joinProject runs only after the login check and requireBoundAccount both
                    // pass, in that order.
                    if ((MemberManager.getInstance().checkLogin(this, "join_project")) && (requireBoundAccount("join_project"))) {
                        joinProject();
                    }
                }
            } else {
                // The tag here is the project's public_location, set at the end of bindDetail.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("display_url", (String) v.getTag());
                intent.putExtra("webview_title", getResources().getString(R.string.project_state_result_publicity));
                startActivity(intent);
            }
        } else if (R.id.base_share == v.getId()) {
            shareProject();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Rebuilds the detail text from projectDetail and scrolls back to the top; it needs
     * projectDetail loaded.
     */
    void shareProject() {
        detailText.setText(buildDetailText(this, projectDetail.getDetail(), projectId, detailText.getTextView()), true);
        scrollView = findViewById(R.id.scrollView);
        // Posted so the scroll happens after the new text has been laid out.
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_UP));
    }

    @Override
    public void onCancelClick() {
        exitPage();
    }

    /**
     * Back and the toolbar cancel both go through exitPage so the result and event logic runs
     * either way.
     */
    @Override
    public void onBackPressed() {
        exitPage();
    }

    /**
     * needRefreshOnExit wins over hasMessage, so after a quit the unread-message event is not
     * posted.
     */
    private void exitPage() {
        if (needRefreshOnExit) {
            PreferenceUtils.getInstance().setMainPageChanged();
            setResult(RESULT_OK);
            finish();
        } else if (hasMessage) {
            EventBus.getDefault().post(new UnreadMessageRefresh());
            finish();
        } else {
            finish();
        }
    }

    /**
     * Shows the switch only for a logged-in member who has joined; anything else hides it with
     * GONE.
     */
    public void updateSubscribeSwitch() {
        if (MemberManager.getInstance().isValid() && projectDetail.getIs_joined() == 1) {
            subscribeSwitch.setVisibility(View.VISIBLE);
        } else {
            subscribeSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every view from projectDetail, in order: header, publisher, award, provider, alarm,
     * join button, counts, then timeline. It assumes the alarm list has an entry at now_status
     * minus 1, and at index 4 when now_status is 5.
     */
    private void bindDetail() {
        // Delayed one second so the join button is laid out and has a screen position for the tip
        // to anchor to.
        if (projectDetail.getSubject_status() == 2) {
            projectTitleView.postDelayed(() -> showPublishLinkTip(), 1000);
        }

        projectTitleView.setText(projectDetail.getTitle());
        deadlineView.setText(String.format(getResources().getString(R.string.apply_dead_line), projectDetail.getDeadline()));
        barView.setText(String.format(getResources().getString(R.string.project_detail_recog_num), projectDetail.getId()));
        detailText.setText(buildDetailText(this, projectDetail.getDetail(), projectId, detailText.getTextView()), true);

        AppCompatTextView publishProviderName = findViewById(R.id.publish_provider_name);
        CircleImage publishProviderAvatar = findViewById(R.id.publish_provider_avatar);
        // The publisher row and its divider appear only when both avatar and nickname are
        // non-empty.
        if (!TextUtils.isEmpty(projectDetail.getPublisher_avatar()) && !TextUtils.isEmpty(projectDetail.getPublisher_nickname())) {
            findViewById(R.id.rl_publish_provider).setVisibility(View.VISIBLE);
            findViewById(R.id.publish_provider_line).setVisibility(View.VISIBLE);
            publishProviderName.setText(String.format(getString(R.string.project_detail_publish_provider_name), projectDetail.getPublisher_nickname()));
            ImageLoader.getInstance().displayImage(projectDetail.getPublisher_avatar(), publishProviderAvatar);
        } else {
            findViewById(R.id.rl_publish_provider).setVisibility(View.GONE);
            findViewById(R.id.publish_provider_line).setVisibility(View.GONE);
        }

        // The price view and pic_perfect are reset first so a rebind starts clean.
        int subject_level = projectDetail.getSubject_level();
        int awardPrice;
        awardPriceView.setVisibility(View.VISIBLE);
        findViewById(R.id.pic_perfect).setVisibility(View.GONE);
        // Level 0 hides the price and falls through to default, giving 2. Level 1 gives 5 and
        // hides the price, level 2 gives 10 and shows pic_perfect, and any other level gives 2
        // with the price visible.
        switch (subject_level) {
            case 0:
                awardPriceView.setVisibility(View.GONE);
            default:
                awardPrice = 2;
                break;
            case 1:
                awardPrice = 5;
                awardPriceView.setVisibility(View.GONE);
                break;
            case 2:
                awardPrice = 10;
                findViewById(R.id.pic_perfect).setVisibility(View.VISIBLE);
                break;
        }
        String projectAwardText = String.format(getString(R.string.project_detail_project_award), awardPrice);
        // Colours from index 6 up to the second-to-last character, leaving the last character
        // plain.
        CharSequence awardStyleText = TextStyleUtils.foregroundColor(projectAwardText, getResources().getColor(R.color.yellow_fdb949),
                6, projectAwardText.length() - 1);
        awardPriceView.setText(awardStyleText);

        // A null nickname throws at length() and is caught, leaving the provider views as they
        // were.
        try {
            if (!TextUtils.isEmpty(projectDetail.getAuthor_id())) {
                ImageLoader.getInstance().displayImage(projectDetail.getAuthor_avatar(), avatarView);
                String providerName = projectDetail.getAuthor_nickname();
                // Names longer than 5 characters are cut to 5 plus "...", so a 7-character name
                // becomes 8 characters. The colour range starts at index 5 and spans the shortened
                // name.
                if (providerName.length() > 5) {
                    providerName = providerName.substring(0, 5) + "...";
                }
                CharSequence projectProviderText = TextStyleUtils.foregroundColor(String.format(getString(R.string.project_detail_project_provider), providerName),
                        getResources().getColor(R.color.base_black33), 5, providerName.length() + 5);
                providerNameView.setText(projectProviderText);
            } else {
                avatarView.setImageResource(R.drawable.ic_default_uploader_avatar);
                // Without an author id, the default avatar and a fixed name are shown; the range 5
                // to 9 colours that name's four characters.
                CharSequence projectProviderText = TextStyleUtils.foregroundColor(String.format(getString(R.string.project_detail_project_provider), "课题秘书"),
                        getResources().getColor(R.color.base_black33), 5, 9);
                providerNameView.setText(projectProviderText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // now_status is 1-based, so it indexes the alarm list at now_status minus 1; an empty time
        // leaves the alarm views untouched.
        int now_status = projectDetail.getNow_status();
        String apply_start_time = projectDetail.getAlarm().get(now_status - 1).getAlarm_time();
        if (!TextUtils.isEmpty(apply_start_time)) {
            String[] splits = apply_start_time.split(" ");
            alarmDateView.setText(splits[0]);
            try {
                String time = splits[1];
                time = time.substring(0, time.lastIndexOf(':'));
                alarmTimeView.setText(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateAlarmSwitch(projectDetail.getAlarm().get(now_status - 1).getIs_subscribed() == 1);
        }

        // Same fifth-stage handling as the timeline callback, applied to the stage the server
        // reports.
        if ((projectDetail.getNow_status() == 5) && (TextUtils.isEmpty(projectDetail.getPublic_location()) || TextUtils.isEmpty(projectDetail.getAlarm().get(4).getAlarm_time()))) {
            alarmDateView.setText(getString(R.string.project_detail_not_public));
            alarmTimeView.setVisibility(View.INVISIBLE);
            subscribeSwitch.setVisibility(View.INVISIBLE);
            findViewById(R.id.view_alarm_divide).setVisibility(View.INVISIBLE);
        } else {
            if ((projectDetail.getNow_status() == 5) && (!TextUtils.isEmpty(projectDetail.getPublic_location()))) {
                String[] splits = projectDetail.getAlarm().get(4).getAlarm_time().split(" ");
                alarmDateView.setText(splits[0]);
                try {
                    String time = splits[1];
                    time = time.substring(0, time.lastIndexOf(':'));
                    alarmTimeView.setText(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                findViewById(R.id.view_alarm_divide).setVisibility(View.VISIBLE);
                updateAlarmSwitch(projectDetail.getAlarm().get(4).getIs_subscribed() == 1);
            }
        }

        // Defaults: end text, enabled, publish-link tag. Status 0 and 1 below replace the tag with
        // an empty string so onClick takes the join flow; status 2 and any other status keep the
        // publish-link tag.
        joinButton.setText(getResources().getString(R.string.project_state_end));
        joinButton.setEnabled(true);
        joinButton.setTag(OFFER_PUBLISH_LINK);
        int subject_status = projectDetail.getSubject_status();

        joinButton.setOnClickListener(this);
        // Status 0 shows the already-joined text and disables the button; status 1 offers joining.
        if (0 == subject_status) {
            joinButton.setTag("");
            joinButton.setText(getResources().getString(R.string.project_state_join_already));
            joinButton.setEnabled(false);
        } else if (1 == subject_status) {
            joinButton.setTag("");
            joinButton.setText(getResources().getString(R.string.project_state_join));
            joinButton.setEnabled(true);
        } else if (2 == subject_status) {
            joinButton.setText(getResources().getString(R.string.project_state_end));
            joinButton.setEnabled(true);
        }

        // A public location overrides every status: the tag becomes the URL, so a tap opens the
        // results page.
        if (!TextUtils.isEmpty(projectDetail.getPublic_location())) {
            joinButton.setTag(projectDetail.getPublic_location());
            joinButton.setText(joinButton.getResources().getString(R.string.project_state_result_publicity));
            joinButton.setBackgroundResource(R.drawable.selector_publish_result_btn);
            joinButton.setEnabled(true);
        }

        // adapter_item_left is shown only for status 2 and above.
        findViewById(R.id.adapter_item_left).setVisibility(subject_status < 2 ? View.GONE : View.VISIBLE);
        alarmCountView.setText(String.format(getResources().getString(R.string.project_detail_alarm_num), CharUtils.formatNumber(projectDetail.getAlarm_num() + "")));
        peopleJoinedView.setText(String.format(getResources().getString(R.string.project_detail_people_joined), projectDetail.getJoined_peoples_count()));
        bindJoinedPeople(projectDetail);
        // currentStatus must be updated before the user taps stages, since updateSwitchVisibility
        // compares against it.
        currentStatus = projectDetail.getNow_status();
        adapter.setSelectedPosition(projectDetail.getNow_status() - 1);
        adapter.setData(projectDetail.getAlarm());
        // Delayed half a second so the RecyclerView has laid out the new data before scrolling to
        // the current stage.
        recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(projectDetail.getNow_status() - 1), 500);
    }

    /**
     * The container's last child is the count text and every earlier child is a CircleImage avatar
     * slot. With 4 slots and 6 avatar URLs, 4 avatars show; with 2 URLs, 2 show and 2 stay hidden.
     */
    public void bindJoinedPeople(ProjectDetailBean detailBean) {
        // Hiding all slots first keeps avatars from a previous bind from staying visible when the
        // list shrinks.
        for (int i = 0; i < joinedPeopleContainer.getChildCount() - 1; i++) {
            joinedPeopleContainer.getChildAt(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < detailBean.getJoined_peoples().size(); i++) {
            // Only the slots before the last child get an avatar; further avatars are not shown.
            if (i < joinedPeopleContainer.getChildCount() - 1) {
                joinedPeopleContainer.getChildAt(i).setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(detailBean.getJoined_peoples().get(i), (CircleImage) joinedPeopleContainer.getChildAt(i));
            }
        }
        ((AppCompatTextView) joinedPeopleContainer.getChildAt(joinedPeopleContainer.getChildCount() - 1))
                .setText(String.format(getResources().getString(R.string.project_detail_num), detailBean.getJoined_peoples_count()));
    }

    /**
     * Returns null when the list is not set up or no holder is laid out for that adapter position.
     */
    public RecyclerView.ViewHolder findViewHolder(int position) {
        if (recyclerView != null) {
            return recyclerView.findViewHolderForAdapterPosition(position);
        }
        return null;
    }

    /**
     * Once data is loaded, a logged-out user, or a logged-in one whose status is not 0, gets the
     * base menu with invite and skip-login off. Otherwise, including before loading, the
     * three-option dialog is shown.
     */
    @Override
    public void showPopupMenu(View anchor, boolean showInvite, boolean skipLogin) {
        if ((projectDetail != null) && ((!MemberManager.getInstance().isValid()) ||
                ((MemberManager.getInstance().isValid()) && (projectDetail.getSubject_status() != 0)))) {
            super.showPopupMenu(anchor, false, false);
            return;
        }

        OptionThreeDialog moreDialog = new OptionThreeDialog();
        moreDialog.setListener(actionCode -> {
            // The window is dimmed to 0.6 while the dialog shows, and any action restores full
            // alpha.
            PackageUtils.setBackgroundAlpha(ProjectDetailActivity.this, 1.0f);
            if (actionCode == -10000) {
                dismissCurrentDialog();
            } else if (actionCode == -20000) {
                showFeedbackDialog();
            } else if (actionCode == -30000) {
                CancelJoinedProDialog cancelDialog = new CancelJoinedProDialog();
                // Only code -20000 quits the project; the dialog is dismissed for every code.
                cancelDialog.setListener(cancelCode -> {
                    if (cancelCode == -20000) {
                        quitProject();
                    }
                    dismissCurrentDialog();
                });
                showDialogFragment(cancelDialog);
            }
        });
        showDialogFragment(moreDialog);
        PackageUtils.setBackgroundAlpha(ProjectDetailActivity.this, 0.6f);
    }

    /**
     * Shows the skeleton on the first load and the spinner otherwise, then sends a cached GET for
     * the detail. Both callbacks hide the skeleton if it was shown, clear loadingDetail and stop
     * the spinner; success shows the content and failure shows the empty layout with its retry
     * button.
     */
    public void loadProjectDetail(final boolean isNeedShowSkeleton) {
        if (!isNeedShowSkeleton) {
            refreshLayout.setRefreshing(true);
        } else {
            showSkeletonLoading();
        }
        RequestParams params = ConstantApi.withCommonHeaders(this);
        // Allows a cached response; onRefresh clears the cache first so a pull fetches fresh data.
        ConstantApi.withCacheMaxAge(params, 36000);
        params.addFormDataPart("sub_id", projectId);

        HttpRequest.get(ConstantApi.subjectDetailUrl, params, new JsonRequestCallback("课题详情") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                if (isNeedShowSkeleton) {
                    hideSkeletonLoading();
                }
                loadingDetail = false;
                refreshLayout.setRefreshing(false);
                if (ConstantApi.isSuccess(jsonObject)) {
                    scrollView.setVisibility(View.VISIBLE);
                    findViewById(R.id.button_container).setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // projectDetail is replaced as a whole, and the switch visibility is set
                    // before bindDetail so bindDetail's alarm updates start from the join state.
                    projectDetail = JSON.toJavaObject(dataObject, ProjectDetailBean.class);
                    updateSubscribeSwitch();
                    bindDetail();
                } else {
                    // A non-success reply hides the content and buttons and shows the server's
                    // message.
                    scrollView.setVisibility(View.GONE);
                    findViewById(R.id.button_container).setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    showToastWithIcon(jsonObject.getString("message"), R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                if (isNeedShowSkeleton) {
                    hideSkeletonLoading();
                }
                loadingDetail = false;
                refreshLayout.setRefreshing(false);
                scrollView.setVisibility(View.GONE);
                findViewById(R.id.button_container).setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
            }
        });
    }

    /**
     * When logged in and the intent says there is a message, it fetches the total notice count and
     * stores and shows it minus one; a total of 5 shows 4. Otherwise it shows the stored count.
     * hasMessage is set before the request, so exitPage posts its event even if the request fails.
     */
    private void initMessageBadge() {
        if ((MemberManager.getInstance().isValid()) && (getIntent().getBooleanExtra(PARAM_HAS_MESSAGE, false))) {
            hasMessage = true;
            RequestParams params = ConstantApi.withCommonHeaders(this);
            HttpRequest.post(ConstantApi.notificationsUrl, params, new JsonRequestCallback("刷新消息(ProjectDetailActivity)") {
                @Override
                public void handleJson(JSONObject jsonObject) {
                    if (ConstantApi.isSuccess(jsonObject)) {
                        int all_message = jsonObject.getJSONObject("data").getIntValue("all_notice_count");
                        PreferenceUtils.getInstance().setBoxTotalMessage(all_message - 1);
                        projectBoxButton.setBadgeNum(all_message - 1);
                    }
                }
            });
        } else {
            projectBoxButton.setBadgeNum(PreferenceUtils.getInstance().getBoxTotalMessage());
        }
    }

    /**
     * Implemented by subclasses; onClick calls it only after the login and bound-account checks
     * pass.
     */
    abstract void joinProject();

    public abstract void showJoinDialog();

    /**
     * Clears the cache before the request so later loads do not reuse the joined-state reply. On
     * success it updates local state without reloading: status 1, not joined, count minus one,
     * first avatar removed, button back to join. It also sets needRefreshOnExit.
     */
    private void quitProject() {
        CacheUtils.deleteRecursive(this, null);
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("sub_id", projectId);
        HttpRequest.get(ConstantApi.cancelSubjectUrl, params, new JsonRequestCallback("取消课题") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                if (ConstantApi.isSuccess(jsonObject)) {
                    PreferenceUtils.getInstance().setMainPageChanged();
                    projectDetail.setSubject_status(1);
                    joinButton.setEnabled(true);
                    joinButton.setText(getResources().getString(R.string.project_state_join));
                    needRefreshOnExit = true;
                    projectDetail.setIs_joined(0);
                    projectDetail.setJoined_peoples_count(projectDetail.getJoined_peoples_count() - 1);
                    peopleJoinedView.setText(String.format(getResources().getString(R.string.project_detail_people_joined), projectDetail.getJoined_peoples_count()));
                    // Index 0 is removed, so the rebind below shows the remaining avatars shifted
                    // by one slot.
                    projectDetail.getJoined_peoples().remove(0);
                    bindJoinedPeople(projectDetail);
                    updateSubscribeSwitch();
                    showToast(R.string.project_exit_success);
                } else {
                    showToastWithIcon(jsonObject.getString("message"), R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
            }
        });
    }

    /**
     * Acts on the stage selected in the timeline; it is ignored before the first load or while
     * listenSwitch is false.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if ((listenSwitch) && (projectDetail != null)) {
            final int position = adapter.getSelectedPosition();
            if (buttonView.isChecked()) {
                openAlarm(position);
            } else {
                closeAlarm(position);
            }
        }
    }

    /**
     * Sends operator_clock 0 for the chosen stage's alarm. On success it marks that stage
     * unsubscribed and clears the cache. On a bad reply or network failure it sets the switch back
     * to checked through updateAlarmSwitch, which sends no new request.
     */
    private void closeAlarm(final int position) {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("sub_id", projectId);
        params.addFormDataPart("alarm_id", projectDetail.getAlarm().get(position).getId());
        params.addFormDataPart("operator_clock", 0);
        HttpRequest.get(ConstantApi.subscribeAlarmUrl, params, new JsonRequestCallback("关闭闹钟") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                if (ConstantApi.isSuccess(jsonObject)) {
                    showToastWithIcon(getResources().getString(R.string.project_detail_alarm_close_success), R.drawable.ic_toast_success);
                    projectDetail.getAlarm().get(position).setIs_subscribed(0);
                    CacheUtils.deleteRecursive(ProjectDetailActivity.this, null);
                } else {
                    showToastWithIcon(jsonObject.getString("message"), R.drawable.ic_toast_failed);
                    updateAlarmSwitch(true);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
                updateAlarmSwitch(true);
            }
        });
    }

    /**
     * Besides setting the checked state, it shows the time view and divider, and the switch for a
     * joined user. listenSwitch is lowered around setChecked so onCheckedChanged returns without
     * sending a request.
     */
    private void updateAlarmSwitch(boolean isSelected) {
        alarmTimeView.setVisibility(View.VISIBLE);
        findViewById(R.id.view_alarm_divide).setVisibility(View.VISIBLE);
        if (projectDetail.getIs_joined() == 1) {
            subscribeSwitch.setVisibility(View.VISIBLE);
        }
        listenSwitch = false;
        subscribeSwitch.setChecked(isSelected);
        listenSwitch = true;
    }

    /**
     * Mirror of closeAlarm with operator_clock 1; on any failure the switch goes back to
     * unchecked.
     */
    private void openAlarm(final int position) {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("sub_id", projectId);
        params.addFormDataPart("alarm_id", projectDetail.getAlarm().get(position).getId());
        params.addFormDataPart("operator_clock", 1);
        HttpRequest.get(ConstantApi.subscribeAlarmUrl, params, new JsonRequestCallback("开启闹钟") {
            @Override
            public void handleJson(JSONObject jsonObject) {
                super.handleJson(jsonObject);
                if (ConstantApi.isSuccess(jsonObject)) {
                    showToastWithIcon(getResources().getString(R.string.project_detail_alarm_open_success), R.drawable.ic_toast_success);
                    projectDetail.getAlarm().get(position).setIs_subscribed(1);
                    CacheUtils.deleteRecursive(ProjectDetailActivity.this, null);
                } else {
                    showToastWithIcon(jsonObject.getString("message"), R.drawable.ic_toast_failed);
                    updateAlarmSwitch(false);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
                updateAlarmSwitch(false);
            }
        });
    }

    private void showPublishLinkTip() {
        // Shown ids are stored as one string joined by "-". Adding "-" on both sides matches whole
        // ids: stored "-12-7" plus "-" contains "-7-" but not "-1-".
        String showIds = UmengDeviceUtil.getInstance().getShowedLinkIds();
        if ((showIds + "-").contains("-" + projectDetail.getId() + "-")) {
            return;
        }
        // The id is recorded as shown before the popup is built. A later early return, such as the
        // button not being attached, still means the tip is never offered again for this project.
        // The check matches whole ids between the "-" separators.
        showIds = showIds + "-" + projectDetail.getId();
        UmengDeviceUtil.getInstance().setShowedLinkIds(showIds);
        // Only one tip window is built per activity instance.
        if (publishLinkTipWindow != null) {
            return;
        }

        publishLinkTipWindow = new PopupWindow(this);
        publishLinkTipWindow.setWidth(CharUtils.dipToPx(this, 223));
        publishLinkTipWindow.setHeight(CharUtils.dipToPx(this, 65));
        AppCompatTextView view = (AppCompatTextView) LayoutInflater.from(this).inflate(R.layout.popup_detail_linkprovide_tip, null);
        publishLinkTipWindow.setContentView(view);

        publishLinkTipWindow.setOutsideTouchable(false);
        publishLinkTipWindow.setFocusable(false);
        publishLinkTipWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        int[] location = new int[2];
        joinButton.getLocationOnScreen(location);
        // From KITKAT on, an unattached button means there is no valid anchor, so the tip is not
        // shown.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (!joinButton.isAttachedToWindow())) {
            return;
        }
        if (!isFinishing()) {
            // Placed 40dp left of and 70dp above the button's top-left corner on screen.
            publishLinkTipWindow.showAtLocation(joinButton, Gravity.NO_GRAVITY, location[0] - CharUtils.dipToPx(this, 40), location[1] - CharUtils.dipToPx(this, 70));
            // Auto-dismissed after three seconds unless the activity is finishing; onDestroy also
            // dismisses it.
            joinButton.postDelayed(() -> {
                if ((!isFinishing()) && (publishLinkTipWindow != null)) {
                    publishLinkTipWindow.dismiss();
                }
            }, 3000);
        }
    }

    /**
     * Posts one event record holding key, the current time in seconds and the sub_id. format is
     * both the callback label and the toast pattern, filled with award_total only when that is
     * above zero.
     */
    void submitAwardRecord(final String key, final String format) {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        JSONArray records = new JSONArray();
        JSONObject subId = new JSONObject();
        subId.put("sub_id", projectId);
        records.add(ConstantApi.buildEvent(key, System.currentTimeMillis() / 1000, subId));
        params.addFormDataPart("records", JSON.toJSONString(records));
        HttpRequest.post(ConstantApi.creditRecordUrl, params, new JsonRequestCallback(format) {
            @Override
            public void handleJson(JSONObject jsonObject) {
                if (ConstantApi.isSuccess(jsonObject)) {
                    int totalEarn = jsonObject.getJSONObject("data").getIntValue("award_total");
                    if (totalEarn > 0) {
                        ProjectDetailActivity.this.showToast(String.format(format, totalEarn));
                    }
                }
            }
        });
    }

    /**
     * Returns an empty builder for empty detail. Otherwise it wraps the HTML in a custom root tag
     * and renames tags so HtmlTagStyler handles them. Each URL span is then swapped for a
     * TouchableSpan that opens the in-app web view.
     */
    public static SpannableStringBuilder buildDetailText(final ProjectDetailActivity activity, String detailHtml, final String projectId, TextView textView) {
        if (TextUtils.isEmpty(detailHtml)) {
            return new SpannableStringBuilder("");
        }
        String uniqueMsgTag = "<nortator>";

        // h1 and h2 get a marker element before them; h3, p and h5 get a zwtext marker after them.
        // <p> becomes <qh3>, so paragraphs are styled like h3 headings.
        uniqueMsgTag += detailHtml.replace("<h1>", "<h1text>N</h1text><qh1>")
                .replace("</h1>", "</qh1>").replace("<h2>", "<h2text>N</h2text><qh2>")
                .replace("</h2>", "</qh2>").replace("<h3>", "<qh3>")
                .replace("</h3>", "</qh3><zwtext>N</zwtext>").replace("<p>", "<qh3>")
                .replace("</p>", "</qh3><zwtext>N</zwtext>").replace("<h5>", "<qh5>")
                .replace("</h5>", "</qh5><zwtext>N</zwtext>").replace("<strong>", "<strong1>")
                .replace("</strong>", "</strong1>").replace("<ol>", "<mineol>")
                .replace("</ol>", "</mineol>").replace("<ul>", "<mineul>")
                .replace("</ul>", "</mineul>").replace("<li>", "<mineli>")
                .replace("</li>", "</mineli>");

        uniqueMsgTag += "</nortator>";

        if (!TextUtils.isEmpty(uniqueMsgTag)) {
            // If the result is not a SpannableStringBuilder, the code falls through and returns
            // the tagged markup as plain text.
            Spanned sp = Html.fromHtml(uniqueMsgTag, null, new HtmlTagStyler(textView));
            if (sp instanceof SpannableStringBuilder) {
                SpannableStringBuilder builder = (SpannableStringBuilder) sp;
                int len = builder.length();
                Object[] urlSpans = builder.getSpans(0, len, URLSpan.class);
                if (urlSpans == null || urlSpans.length == 0) {
                    return builder;
                }

                // replace plain links with spans that open the in-app web view
                for (final Object span : urlSpans) {
                    // Offsets are taken before the span is removed, because removed spans no
                    // longer report their positions.
                    final int start = builder.getSpanStart(span);
                    final int end = builder.getSpanEnd(span);
                    if (span instanceof URLSpan) {
                        final String url = ((URLSpan) span).getURL();
                        builder.removeSpan(span);
                        TouchableSpan innerSpan = new TouchableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // The link text is cut from the widget's text at click time using
                                // the offsets captured when the text was built. It is appended to
                                // projectId as url_describe.
                                String eventTitle = ((TextView) widget).getText().toString().substring(start, end);
                                Intent intent = new Intent(activity, WebViewActivity.class);
                                intent.putExtra("display_url", url);
                                intent.putExtra("webview_title", ProApplication.getAppContext().getString(R.string.project_detail));

                                intent.putExtra("url_describe", projectId + eventTitle);
                                activity.startActivity(intent);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                            }
                        };
                        // The new span covers exactly the old link's range.
                        builder.setSpan(innerSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                return builder;
            }
        }
        return new SpannableStringBuilder(uniqueMsgTag);
    }

    /**
     * Set only by onRefresh and cleared by both load callbacks, so overlapping pull refreshes
     * start only one request.
     */
    private boolean loadingDetail = false;

    @Override
    public void onRefresh() {
        if (!loadingDetail) {
            loadingDetail = true;
            // The cache is cleared first, so the cached GET in loadProjectDetail fetches fresh
            // data.
            CacheUtils.deleteRecursive(this, null);
            loadProjectDetail(false);
        }
    }

    /**
     * Hides the refresh layout and shows the static skeleton with a sweeping highlight.
     */
    private void showSkeletonLoading() {
        refreshLayout.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        // The highlight moves from 0.4 parent widths left of its position to 1.4 widths right,
        // every 800 ms, restarting forever.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                -0.4f, Animation.RELATIVE_TO_PARENT, 1.4f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        translateAnimation.setDuration(800);
        translateAnimation.setRepeatMode(Animation.RESTART);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        translateView.startAnimation(translateAnimation);
        translateView.setVisibility(View.VISIBLE);
    }

    private void hideSkeletonLoading() {
        refreshLayout.setVisibility(View.VISIBLE);
        skeletonView.setVisibility(View.GONE);
        translateView.setVisibility(View.GONE);
        // Clearing the animation stops the endless repeat started in showSkeletonLoading.
        translateView.clearAnimation();
    }
}
