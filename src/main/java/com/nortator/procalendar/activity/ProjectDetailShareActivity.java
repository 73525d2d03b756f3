/*
 * Extends the project detail screen with two flows: sharing a screenshot of the page, and joining
 * the project. To share, shareProject opens a channel dialog, captureAndShare switches to the
 * share layout with setShareLayout and captures the window, and shareImage saves the bitmap and
 * sends it to a platform or to the system chooser. To join, joinProject shows JoinProjectDialog
 * and sends the join request. Closing that dialog starts a chain of animations
 * (startJoinAnimation, startBadgeFlyAnimation, animateCircleToTarget) whose end marks the project
 * as joined. shareListener records which share is pending through requestCode, and onResume
 * reports pending shares for rewards. A single handler runs every delayed step, and onDestroy
 * clears all of them.
 */
package com.nortator.procalendar.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.LoggerUtils;
import com.nortator.baselib.utils.PackageUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.callback.AnimatorListenerImpl;
import com.nortator.procalendar.customview.AnimateImageView;
import com.nortator.procalendar.customview.AnimatorPath;
import com.nortator.procalendar.customview.CircleImage;
import com.nortator.procalendar.customview.ImageTextView;
import com.nortator.procalendar.customview.PathEvaluator;
import com.nortator.procalendar.databean.ProjectDetailBean;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.dialog.JoinProjectDialog;
import com.nortator.procalendar.dialog.ProjectShareDialog;
import com.nortator.procalendar.event.UserStateChangeEvent;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;
import com.nortator.procalendar.util.CubicBezierInterpolator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 支持分享与加入课题的课题详情页
 */
public class ProjectDetailShareActivity extends ProjectDetailActivity {

    public static final String punchinJoinProjectKey = "punchin_join_project";

    /**
     * 盒子按钮下方的提示气泡
     */
    private PopupWindow tipPopup;

    /**
     * The rectangle shrinks from 180dp to 38dp wide and is then hidden, and the circle takes its
     * place and flies to the box button; both are restored after the flight.
     */
    private AnimateImageView animCircleView;
    private View animRecView;

    /**
     * Shown only while the join animation runs; the reset after the flight hides it again.
     */
    private FrameLayout frameAnim;//动画布局

    /**
     * Runs all delayed UI steps on the thread that created the activity; onDestroy removes every
     * callback, so none runs after destruction.
     */
    private Handler handler = new Handler();

    /**
     * Obtained lazily, in sharePunchinPicture or shareImage, the first time a share needs it.
     */
    private UMShareAPI shareApi;
    /**
     * Set by captureAndShare before shareImage runs, because shareImage takes no argument and
     * reads the chosen channel from here.
     */
    private int shareChannel;
    /**
     * Set to projectShareRequest or punchinShareRequest just before share(); the listener reads it
     * to decide which pending flag to change, so it always reflects the most recent share started.
     */
    private int requestCode;

    /**
     * Non-null while the join dialog counts as open. Back, result -10000, join failure and a share
     * result each set it to null, and onResult treats a non-null value as a share made from this
     * dialog.
     */
    private JoinProjectDialog joinDialog;
    /**
     * The dialog is shown under this tag so that it can later be found and dismissed through the
     * fragment manager.
     */
    private static final String joinDialogTag = "join_dialog";

    public static final String joinProjectRequestKey = "share_proeject_request";

    /**
     * The two values requestCode can take, telling a project share apart from a punch-in picture
     * share.
     */
    public static final int projectShareRequest = 1321;
    public static final int punchinShareRequest = 1322;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The box button is the target of the flying circle and the anchor of the tip popup.
        projectBoxButton.setVisibility(View.VISIBLE);
        animRecView = findViewById(R.id.view_anim_rec);
        animCircleView = findViewById(R.id.view_anim_circle);
        frameAnim = findViewById(R.id.frame_anim);
    }

    @Override
    void shareProject() {
        // The background is dimmed to 0.6 alpha while the channel dialog is open. The listener
        // restores it to 1.0 for every result, including -10000, which returns without capturing
        // anything.
        super.shareProject();
        PackageUtils.setBackgroundAlpha(ProjectDetailShareActivity.this, 0.6f);
        ProjectShareDialog dialog = new ProjectShareDialog();
        dialog.setListener(channel -> {
            PackageUtils.setBackgroundAlpha(ProjectDetailShareActivity.this, 1.0f);
            if (channel == -10000) {
                return;
            }
            captureAndShare(channel);
        });
        showDialogFragment(dialog);
    }

    @Override
    void joinProject() {
        // Ignores taps while a join dialog is still visible, so only one request and one dialog
        // exist at a time.
        if (joinDialog != null && joinDialog.isVisible()) return;

        // The dialog is shown before the request so that the success or failure calls below have a
        // dialog to notify.
        showJoinDialog();
        CacheUtils.deleteRecursive(this, null);
        RequestParams joinParam = ConstantApi.withCommonHeaders(this);
        joinParam.addFormDataPart("sub_id", projectId);
        HttpRequest.get(ConstantApi.JOIN_PROJECT, joinParam, new JsonRequestCallback("加入课题") {
            @Override
            public void handleJson(JSONObject result) {
                // On success the dialog is told to show the joined state, the detail page is
                // flagged to refresh on exit, the join button stops taking taps, and a login-state
                // event is posted.
                if (ConstantApi.isSuccess(result)) {
                    if (joinDialog != null) joinDialog.notifyJoinSucceeded();
                    needRefreshOnExit = true;
                    joinButton.setClickable(false);
                    MobclickAgent.onEvent(ProjectDetailShareActivity.this, "user_join_project");

                    //发送用户状态改变通知
                    UserStateChangeEvent event = new UserStateChangeEvent();
                    event.setLogin(true);
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    // This local looks up the dialog by tag and shadows the field, so the field is
                    // reached through ProjectDetailShareActivity.this. Both are cleaned up: the
                    // field's dialog is notified, and the fragment found by tag is dismissed.
                    DialogFragment joinDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(joinDialogTag);

                    if (ProjectDetailShareActivity.this.joinDialog != null) {
                        ProjectDetailShareActivity.this.joinDialog.notifyJoinFailed();
                    }

                    if (joinDialog != null) joinDialog.dismissAllowingStateLoss();
                    ProjectDetailShareActivity.this.joinDialog = null;

                    // An expired login logs the user out and returns before the server message is
                    // shown, so the user sees only the expiry toast.
                    if (ConstantApi.isLoginExpired(result)) {//登陆过期
                        logoutUser();
                        logout();
                        showToast(R.string.login_state_expire);
                        return;
                    }

                    // For any other rejection, the server's message field is shown as the error
                    // text.
                    String errorMsg = result.getString("message");
                    showToastWithIcon(errorMsg, R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                DialogFragment joinDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(joinDialogTag);

                if (ProjectDetailShareActivity.this.joinDialog != null) {
                    ProjectDetailShareActivity.this.joinDialog.notifyJoinFailed();
                }

                if (joinDialog != null) joinDialog.dismissAllowingStateLoss();
                ProjectDetailShareActivity.this.joinDialog = null;

                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
            }
        });
    }

    @Override
    public void showJoinDialog() {
        joinDialog = new JoinProjectDialog();
        joinDialog.setOnJoinedListener(() -> {
            // The count and the avatar list are updated in memory rather than fetched again, so
            // the page shows the user at once.
            projectDetail.setJoined_peoples_count((projectDetail.getJoined_peoples_count() + 1));//前端自增
            //放至最前面
            List<String> joinedPeoples = projectDetail.getJoined_peoples();
            // Insertion at index 0 puts the current member's avatar at the front of the joined
            // list.
            joinedPeoples.add(0, MemberManager.getInstance().getMember().avatar);

            peopleJoinedView.setText(String.format(getResources().getString(R.string.project_detail_people_joined),
                    projectDetail.getJoined_peoples_count()));
            // Exceptions from rebinding are printed and ignored so that the subscribe switch still
            // updates.
            try {
                bindJoinedPeople(projectDetail);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //更新订阅开关
            updateSubscribeSwitch();
        });
        joinDialog.setKeyListener((dialog, keyCode, event) -> {
            // Only ACTION_UP is checked, so one back press (a DOWN and an UP event) schedules the
            // animation once. Returning false leaves the default back handling to the dialog.
            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                this.joinDialog = null;
                handler.postDelayed(() -> startJoinAnimation(), 500);
                return false;
            }
            return false;
        });
        joinDialog.setListener(resultCode -> {

            // The two codes are tested independently rather than with else-if; -20000 leaves the
            // dialog open while the picture is shared.
            if (resultCode == -20000) {
                sharePunchinPicture();
            }

            if (resultCode == -10000) {
                //需要立即关闭
                DialogFragment joinDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(joinDialogTag);
                if (joinDialog != null) joinDialog.dismissAllowingStateLoss();
                this.joinDialog = null;
                handler.postDelayed(() -> startJoinAnimation(), 500);
            }
        });
        joinDialog.show(getSupportFragmentManager(), joinDialogTag);
    }

    /**
     * 收起加入按钮,显示飞入的圆点
     */
    private void startJoinAnimation() {
        // Hides the join button and shows the animation frame, then animates the rectangle's width
        // from 180dp to 38dp over 300ms; at density 2 that is 360px down to 76px.
        joinButton.setVisibility(View.GONE);
        frameAnim.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(CharUtils.dipToPx(this, 180), CharUtils.dipToPx(this, 38));
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();

            // The layout params are reassigned on each frame because setLayoutParams is what makes
            // the new width take effect.
            ViewGroup.LayoutParams params = animRecView.getLayoutParams();
            params.width = value;
            animRecView.setLayoutParams(params);
        });
        animator.addListener(new AnimatorListenerImpl() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animRecView.setVisibility(View.INVISIBLE);
                animCircleView.setVisibility(View.VISIBLE);

                // When the shrink ends, the rectangle is swapped for the circle and the flight
                // starts 200ms later.
                handler.postDelayed(() -> startBadgeFlyAnimation(), 200);
            }
        });
        animator.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 启动消息泡泡飞入动画
     */
    public void startBadgeFlyAnimation() {
        //消息泡泡飞入
        AnimatorPath path = new AnimatorPath();
        // Both positions come from getLocationInWindow, so they share one coordinate frame. The
        // path is built relative to the circle's start, because it drives the circle's
        // translation.
        int[] circleLocation = new int[2];
        int[] boxLocation = new int[2];

        animCircleView.getLocationInWindow(circleLocation);
        projectBoxButton.getLocationInWindow(boxLocation);

        path.moveTo(0, 0);
        // The end point is the box position minus the circle position. The control point lies at
        // window x 150 and 280px above the box. For example, with the circle at (500,1600) and the
        // box at (900,100), the end is (400,-1500) and the control is (-350,-1780).
        path.quadTo(150 - circleLocation[0], boxLocation[1] - circleLocation[1] - 280, boxLocation[0] - circleLocation[0], boxLocation[1] - circleLocation[1]);
        animateCircleToTarget(animCircleView, path);

        //盒子弹跳动画
        ViewCompat.animate(projectBoxButton)
                .scaleX(1.4f)
                .scaleY(1.4f)
                .setDuration(200)
                .setStartDelay(200 + 700)
                .start();
        // The box grows to 1.4 from 900ms to 1100ms, near the end of the 1000ms flight. The scale
        // is then set back to 1 at once at 1120ms, not animated back.
        handler.postDelayed(() -> {
            projectBoxButton.setScaleX(1f);
            projectBoxButton.setScaleY(1f);
        }, 200 + 700 + 220);
    }

    private void animateCircleToTarget(View target, AnimatorPath path) {
        // Scale (1 to 0.4, decelerating) and path translation run together for 1000ms.
        // ObjectAnimator finds the "translate" property through a setTranslate method on the
        // target's class, so the target must provide it; PathEvaluator maps each fraction to a
        // point.
        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", 1f, 0.4f).setDuration(1000);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", 1f, 0.4f).setDuration(1000);
        ObjectAnimator translateAnimator = ObjectAnimator.ofObject(target, "translate", new PathEvaluator(), path.getPoints().toArray());
        translateAnimator.setInterpolator(new CubicBezierInterpolator(0.62f, 0.99f, 0.84f, 0.77f));
        scaleXAnimator.setInterpolator(new DecelerateInterpolator());
        scaleYAnimator.setInterpolator(new DecelerateInterpolator());

        translateAnimator.setDuration(1000);
        set.playTogether(scaleXAnimator, scaleYAnimator, translateAnimator);

        set.addListener(new AnimatorListenerImpl() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The 20ms-delayed block restores both animation views to their starting size,
                // position and visibility, so the animation can run again. It then records the
                // join in memory.
                handler.postDelayed(() -> {
                    //重置矩形视图
                    ViewGroup.LayoutParams params = animRecView.getLayoutParams();
                    params.width = CharUtils.dipToPx(ProjectDetailShareActivity.this, 180);
                    animRecView.setLayoutParams(params);
                    animRecView.setVisibility(View.VISIBLE);

                    //重置动画
                    animCircleView.setScaleX(1f);
                    animCircleView.setScaleY(1f);

                    animCircleView.setTranslationX(0);
                    animCircleView.setTranslationY(0);

                    frameAnim.setVisibility(View.GONE);
                    animCircleView.setVisibility(View.INVISIBLE);

                    //更新课题按钮状态
                    projectDetail.setIs_joined(1);
                    projectDetail.setSubject_status(0);
                    joinButton.setEnabled(false);
                    joinButton.setClickable(true);
                    joinButton.setText(getResources().getString(R.string.project_state_join_already));
                    joinButton.setVisibility(View.VISIBLE);

                    //加入后开启所有通知
                    for (ProjectDetailBean.AlarmBean alarmBean : projectDetail.getAlarm()) {
                        alarmBean.setIs_subscribed(1);
                    }
                    //更新订阅开关
                    listenSwitch = false;
                    subscribeSwitch.setChecked(true);
                    listenSwitch = true;
                    updateSubscribeSwitch();

                    //上报加入成功
                    submitAwardRecord("keti_join_subject", getString(R.string.reward_join_project));

                    //弹窗通知提示盒子
                    if (PreferenceUtils.getInstance().shouldShowTipRemind()) {
                        showBoxTip();
                    }

                    //3s后隐藏
                    handler.postDelayed(() -> {
                        if (tipPopup != null) {
                            tipPopup.dismiss();
                            tipPopup = null;
                        }
                    }, 3000);
                }, 20);

                //3s后开启权限检测
                handler.postDelayed(() -> {
                    if (!NotificationManagerCompat.from(ProjectDetailShareActivity.this).areNotificationsEnabled()) {
                        //通知被关闭,以Dialog形式向用户申请权限
                        showAuthorizedDialog();
                    }
                }, 3000);
            }
        });
        set.start();
    }

    /**
     * 显示infinite box提示
     */
    @SuppressLint("InflateParams")
    private void showBoxTip() {
        // Returns early while a popup exists, so only one tip is shown. onPause and the 3000ms
        // timer set the field back to null.
        if (tipPopup != null) return;

        tipPopup = new PopupWindow(this);
        tipPopup.setWidth(CharUtils.dipToPx(this, 200));
        tipPopup.setHeight(CharUtils.dipToPx(this, 55));

        ImageTextView v = (ImageTextView) LayoutInflater.from(this).inflate(R.layout.popup_detail_box_tip, null);
        v.setText(getString(R.string.dilaog_detail_box_tip));

        tipPopup.setContentView(v);
        tipPopup.setOutsideTouchable(false);
        // The popup is neither focusable nor touchable outside, so the page behind it keeps
        // receiving input.
        tipPopup.setFocusable(false);
        tipPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        int[] toolLocation = new int[2];
        // Screen coordinates of the box. The popup is placed 138dp left of the box's left edge and
        // 15dp below its bottom. At density 3, with the box at (960,150) and 168px tall, that is
        // x=546 and y=363.
        projectBoxButton.getLocationOnScreen(toolLocation);

        //Activity已经不可见时,不再申请显示气泡
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !projectBoxButton.isAttachedToWindow() ||
                isFinishing()) {
            return;
        }

        tipPopup.showAtLocation(projectBoxButton, Gravity.NO_GRAVITY,
                toolLocation[0] - CharUtils.dipToPx(this, 138), toolLocation[1] + projectBoxButton.getHeight() + CharUtils.dipToPx(this, 15));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing and clearing on pause lets a later showBoxTip build a new popup, since it
        // returns early while the field is non-null.
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    /**
     * 生成并且分享打卡图片
     */
    private void sharePunchinPicture() {
        // Builds a punch-in picture from a layout that is never attached to a window. The picture
        // has the avatar, the project title, and a font if the file is present. It is drawn into a
        // bitmap 300ms later and shared to SHARE_MEDIA.WEIXIN_CIRCLE.
        DefaultProgressDialog progressDialog = new DefaultProgressDialog();
        progressDialog.setMessage("正在生成打卡图..");
        showDialogFragment(progressDialog);

        View capturePic = View.inflate(this, R.layout.view_join_project_punchin_pic, null);
        // On API 18 and below, the inflated view gets explicit WRAP_CONTENT params before it is
        // measured.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            capturePic.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View rootView = getWindow().getDecorView();

        CircleImage avatar = capturePic.findViewById(R.id.view_avatar);
        AppCompatTextView titleTop = capturePic.findViewById(R.id.view_top);
        AppCompatTextView titleBottom = capturePic.findViewById(R.id.view_bottom);

        //加载头像
        ImageLoader.getInstance().displayImage(MemberManager.getInstance().getMember().avatar, avatar);
        //设置字体
        File fontFile = new File(CacheUtils.getRootDir() + "FangZheng.TTF");
        // The font is applied only when the file exists and is non-empty. Any failure in
        // createFromFile is caught, so the texts keep their default typeface.
        if (fontFile.exists() && fontFile.length() > 0) {
            try {
                Typeface typeface = Typeface.createFromFile(fontFile);
                titleBottom.setTypeface(typeface);
                titleTop.setTypeface(typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        titleBottom.setText(projectDetail.getTitle());
        titleTop.setText(projectDetail.getTitle());

        // A view that is never attached has to be measured and laid out by hand, here to the decor
        // view's size, before it can draw or report a line count.
        capturePic.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
        capturePic.layout(0, 0, capturePic.getMeasuredWidth(),
                capturePic.getMeasuredHeight());

        //三行及以上时显示上方标题
        if (titleBottom.getLineCount() >= 3) {
            capturePic.findViewById(R.id.view_container_top).setVisibility(View.VISIBLE);
            capturePic.findViewById(R.id.view_container_bottom).setVisibility(View.GONE);
        } else {
            capturePic.findViewById(R.id.view_container_top).setVisibility(View.GONE);
        }

        handler.postDelayed(() -> {
            //生成截屏图片
            Bitmap bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            capturePic.draw(c);

            dismissCurrentDialog();

            if (bitmap == null) {
                showToastWithIcon("抱歉,生成打卡图失败!", R.drawable.ic_toast_failed);
                return;
            }

            if (shareApi == null) {
                shareApi = UMShareAPI.get(this);
            }
            ShareAction share = new ShareAction(this).withMedia(new UMImage(this, bitmap))
                    .setCallback(shareListener).withText(getString(R.string.project_detail_share_tip));
            share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
            // Set before share() so the listener's callbacks count this share as a punch-in share.
            requestCode = punchinShareRequest;
            share.share();
            MobclickAgent.onEvent(this, "user_punchin_after_joinproject");
        }, 300);

    }

    /**
     * 视图截屏并分享
     */
    private void captureAndShare(int channel) {
        // Switches to the share layout and waits 600ms before capturing the decor view. The status
        // bar height, taken from frame.top, is cut off the top: with a 1080x1920 decor and
        // frame.top 72, the bitmap is 1080x1848 starting at y=72. The normal layout is then
        // restored.
        setShareLayout(true);
        scrollView.postDelayed(() -> {
            View rootView = getWindow().getDecorView();

            Rect frame = new Rect();
            rootView.getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;

            // The drawing cache is copied into a new bitmap through createBitmap before
            // destroyCache, so shareBitmap outlives the cache.
            rootView.setDrawingCacheEnabled(true);
            this.shareChannel = channel;
            this.shareBitmap = Bitmap.createBitmap(rootView.getDrawingCache(), 0, statusBarHeight, rootView.getWidth(), rootView.getHeight() - statusBarHeight);
            rootView.destroyDrawingCache();//清理cache

            setShareLayout(false);

            String[] permissions = {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // From API 23, missing storage permissions lead to showAuthorizedDialog instead of
            // shareImage; below 23 the image is shared at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !EasyPermissions.hasPermissions(this, permissions)) {
                showAuthorizedDialog();
            } else {
                shareImage();
            }
        }, 600);
    }

    /**
     * 分享图片
     */
    private void shareImage() {
        if (shareBitmap == null) {
            return;
        }

        // Saved under a subfolder of the cache root, named by epoch seconds, so two saves within
        // the same second get the same name.
        String path = CacheUtils.saveBitmap(CacheUtils.getRootDir() + "分享的图片/",
                System.currentTimeMillis() / 1000 + "", shareBitmap);

        //使用系统分享
        if (shareChannel == 1005) {
            assert path != null;
            Uri uri = Uri.fromFile(new File(path));
            if (uri != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri); // 图片文件路径
                    shareIntent.setType("image/png");
                } else {
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileProvider", new File(path));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setDataAndType(contentUri, "image/png");
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
            }
            return;
        }

        if (shareApi == null) {
            shareApi = UMShareAPI.get(this);
        }

        // An empty path stops the platform share silently, with no toast.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        ShareAction share = new ShareAction(this).withMedia(new UMImage(this, new File(path)))
                .setCallback(shareListener).withText(getString(R.string.project_detail_share_tip));

        // 1001 maps to WEIXIN, 1002 to WEIXIN_CIRCLE, 1003 to QQ and 1004 to SINA. Each first
        // checks that the app is installed, and otherwise shows a toast and returns. Any other
        // value leaves the platform unset.
        switch (shareChannel) {
            case 1001:
                if (!shareApi.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    showToast(R.string.share_uninstall_wechat);
                    return;
                }
                share.setPlatform(SHARE_MEDIA.WEIXIN);
                break;
            case 1002:
                if (!shareApi.isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    showToast(R.string.share_uninstall_wechat);
                    return;
                }
                share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case 1003:
                if (!shareApi.isInstall(this, SHARE_MEDIA.QQ)) {
                    showToast(R.string.share_uninstall_tencent);
                    return;
                }
                share.setPlatform(SHARE_MEDIA.QQ);
                break;
            case 1004:
                if (!shareApi.isInstall(this, SHARE_MEDIA.SINA)) {
                    showToast(R.string.share_uninstall_weibo);
                    return;
                }
                share.setPlatform(SHARE_MEDIA.SINA);
                break;
        }
        requestCode = projectShareRequest;
        share.share();
        MobclickAgent.onEvent(this, "user_share_project");
    }

    //分享监听与回调
    private Bitmap shareBitmap;//用于一次性分享
    /**
     * Set by shareListener and consumed in onResume, which is when the user comes back to this
     * screen from the sharing app.
     */
    private boolean pendingProjectShare = false;//待上报的课题分享
    private boolean pendingPunchinShare = false;//待上报的打卡分享
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            // For a QQ project share, the flag is set as soon as the share starts; onError or
            // onCancel clear it again.
            if (requestCode == projectShareRequest
                    && SHARE_MEDIA.QQ.toString().equals(share_media.toString())) {
                pendingProjectShare = true;
            }

            if (LoggerUtils.isDebugEnabled())
                LoggerUtils.logDebug("开始分享");
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // A non-null joinDialog means this result came from a share made in the join dialog.
            // The dialog is closed and the join animation starts after 300ms.
            if (joinDialog != null) {
                DialogFragment joinDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(joinDialogTag);
                if (joinDialog != null) joinDialog.dismissAllowingStateLoss();
                ProjectDetailShareActivity.this.joinDialog = null;
                handler.postDelayed(() -> {
                    startJoinAnimation();
                }, 300);
            }

            // A successful result marks the share that matches requestCode as pending for a reward
            // report.
            if (requestCode == projectShareRequest) {
                pendingProjectShare = true;
            } else if (requestCode == punchinShareRequest) {
                pendingPunchinShare = true;
            }

            if (LoggerUtils.isDebugEnabled())
                LoggerUtils.logDebug("分享结果");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // An error or a cancel clears the pending flag for the current request type, so no
            // reward is reported; an error also shows a toast.
            if (requestCode == projectShareRequest) {
                pendingProjectShare = false;
            } else if (requestCode == punchinShareRequest) {
                pendingPunchinShare = false;
            }

            showToast(R.string.share_project_failed);

            if (LoggerUtils.isDebugEnabled() && throwable != null)
                LoggerUtils.logDebug("throw:" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            if (requestCode == projectShareRequest) {
                pendingProjectShare = false;
            } else if (requestCode == punchinShareRequest) {
                pendingPunchinShare = false;
            }

            if (LoggerUtils.isDebugEnabled())
                LoggerUtils.logDebug("分享取消");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        //分享回调已成功
        handler.postDelayed(() -> {
            if (pendingPunchinShare) {
                submitAwardRecord("keti_share_card", getString(R.string.reward_share_join_punchin));
                pendingPunchinShare = false;
            }
        }, 2500);

        // pendingProjectShare is cleared only when the server accepts the record, so a failed upload is
        // retried on the next resume.
        handler.postDelayed(() -> {
            if (pendingProjectShare) {
                reportShareReward();
            }
        }, 1000);
    }

    /**
     * 分享上报奖励
     */
    private void reportShareReward() {
        // Sends a single keti_share_subject event, stamped in epoch seconds and carrying the
        // project id, as a JSON array in the records form field.
        JSONArray typeArray = new JSONArray();
        JSONObject dataObject = new JSONObject();
        dataObject.put("sub_id", projectId);
        typeArray.add(ConstantApi.buildEvent("keti_share_subject", System.currentTimeMillis() / 1000, dataObject));

        RequestParams shareParam = ConstantApi.withCommonHeaders(this);
        shareParam.addFormDataPart("records", JSON.toJSONString(typeArray));
        HttpRequest.post(ConstantApi.creditRecordUrl, shareParam, new JsonRequestCallback("分享课题") {
            @Override
            public void handleJson(JSONObject result) {
                super.handleJson(result);
                if (ConstantApi.isSuccess(result)) {
                    // A toast appears only when award_total is above 0; the flag is cleared on any
                    // accepted response, including one with a zero award.
                    int awardTotal = result.getJSONObject("data").getIntValue("award_total");
                    if(awardTotal > 0) {
                        showToast(String.format(getString(R.string.reward_share_project), awardTotal));
                    }
                    pendingProjectShare = false;
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // On a transport failure only a toast is shown and pendingProjectShare stays set.
                showToastWithIcon(getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks are removed before the share API is released, so delayed animation and
        // reset blocks cannot touch a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The box button needs a login check and then a bound account; if either fails, nothing
        // opens. Every other view id goes to the parent's onClick.
        if (R.id.toolbar_project_box == id) {
            if (hasMessage)
                CacheUtils.deleteRecursive(this, null);
            if (!MemberManager.getInstance().checkLogin(this, "enter_mine_box"))
                return;
            if (!requireBoundAccount("enter_mine_box"))
                return;
            startActivity(new Intent(this, MyProjectBoxActivity.class));
            return;
        }
        //交给父类调度
        super.onClick(v);
    }

    /**
     * 切换分享截图所用的界面
     *
     * @param isShare true 准备分享
     */
    void setShareLayout(boolean isShare) {
        // true hides the toolbar and bottom buttons and shows the share header (avatar and
        // nickname) and the bottom brand. false reverses the visibility but leaves the loaded
        // avatar and name in place. captureAndShare calls true before the capture and false after
        // it.
        if (isShare) {
            toolbar.setVisibility(View.GONE);
            //显示用户信息
            findViewById(R.id.share_top_container).setVisibility(View.VISIBLE);
            //底部品牌
            findViewById(R.id.share_bottom).setVisibility(View.VISIBLE);
            //加载个人头像
            ImageLoader.getInstance().displayImage(MemberManager.getInstance().getMember().avatar,
                    (AppCompatImageView) findViewById(R.id.share_avatar));
            //加载个人名称
            ((AppCompatTextView) findViewById(R.id.share_name)).setText(MemberManager.getInstance().getMember().nickname);
            //隐藏底部按钮
            findViewById(R.id.button_container).setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            //隐藏用户信息
            findViewById(R.id.share_top_container).setVisibility(View.GONE);
            //隐藏底部品牌
            findViewById(R.id.share_bottom).setVisibility(View.GONE);
            //显示底部按钮
            findViewById(R.id.button_container).setVisibility(View.VISIBLE);
        }
    }
}
