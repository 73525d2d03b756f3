/*
 * Shows one list of the user's subjects for a status string and loads it from
 * ConstantApi.mySubjectUrl. loadData is the only request path: onLazyLoad calls it with the
 * skeleton animation, while onRefresh and showEmpty(false) use the pull-to-refresh spinner. A
 * successful reply is parsed into projectBox, reordered by sortSubjects and handed to the adapter,
 * with the empty layout and the recycler swapping visibility. The loading flag, set by onRefresh
 * and cleared by the callbacks and early returns, blocks overlapping pull refreshes. status and
 * projectBox are saved to the instance bundle and pushed back into the adapter on restore.
 */
package com.nortator.procalendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.baselib.fragment.BaseFragment;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.DoubleUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.activity.MyProjectBoxActivity;
import com.nortator.procalendar.activity.ProjectDetailShareActivity;
import com.nortator.procalendar.adapter.ProjectBoxAdapter;
import com.nortator.procalendar.customview.VerticalSwipeRefreshLayout;
import com.nortator.procalendar.databean.MessageBean;
import com.nortator.procalendar.databean.ProjectBoxBean;
import com.nortator.procalendar.dialog.LoginDialog;
import com.nortator.procalendar.event.HomeTabChange;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProjectBoxFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  /**
   * The activity, not this fragment, starts the detail screen with this code, so the result goes
   * to the activity's onActivityResult.
   */
  public static final int REQUEST_DETAIL = 2222;

  private VerticalSwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private RelativeLayout emptyLayout;
  private ProjectBoxAdapter adapter;
  private ProjectBoxBean projectBox;
  /**
   * True from the moment onRefresh starts a request until a callback or an early return in
   * loadData clears it.
   */
  private boolean loading = false;
  private String status; // 课题状态, 作为请求参数 subject_status
  private ScrollView skeletonView;
  private View translateViewTop;
  private View translateViewCenter;
  private View translateViewBottom;

  /**
   * Must be called before onCreateView, because the adapter is built with the status value held at
   * that moment.
   */
  public void setStatus(String status) {
    this.status = status;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_project_box, container, false);
    refreshLayout = view.findViewById(R.id.base_refresh);
    view.findViewById(R.id.box_empty_join).setOnClickListener(this);
    emptyLayout = view.findViewById(R.id.rl_box_empty);
    skeletonView = view.findViewById(R.id.skeleton_loading);
    // Returning true consumes every touch, so gestures do not reach the list behind the skeleton
    // while it is showing.
    skeletonView.setOnTouchListener((v, event) -> true);

    translateViewTop = view.findViewById(R.id.translate_view_top);
    translateViewCenter = view.findViewById(R.id.translate_view_center);
    translateViewBottom = view.findViewById(R.id.translate_view_bottom);

    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.base_blue));
    if (getActivity() != null) {
      // The 40 dp pull distance is converted with the activity, so it is set only while attached.
      refreshLayout.setDistanceToTriggerSync(CharUtils.dipToPx(getActivity(), 40.0f));
    }
    refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
    refreshLayout.setOnRefreshListener(this);
    recyclerView = view.findViewById(R.id.base_recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapter = new ProjectBoxAdapter(getActivity(), status,
        new PerformItemListener<MessageBean>() {
          @Override
          public void onPerformItem(int method, MessageBean target) {
            // Only the item-click code opens the detail screen; the project id, the message flag
            // and the unread count are passed as extras.
            if (method == ProjectBoxAdapter.ITEM_CLICK_CODE && getActivity() != null) {
              Intent intent = new Intent(getActivity(), ProjectDetailShareActivity.class);
              intent.putExtra("project_id", target.getProId());
              intent.putExtra("has_message", target.isHasMessage());
              intent.putExtra("not_read_message_num", target.getMessageNum());
              getActivity().startActivityForResult(intent, REQUEST_DETAIL);
            }
          }
        });
    recyclerView.setAdapter(adapter);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pages restored by the parent's child manager never get setStatus again, so status must
    // survive here along with the last parsed box.
    outState.putString("pro_status", status);
    outState.putParcelable("boxbean", projectBox);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      status = savedInstanceState.getString("pro_status");
      projectBox = savedInstanceState.getParcelable("boxbean");
      // The adapter already exists because onCreateView runs before this; a null projectBox (no
      // successful load yet) leaves the list empty.
      if (adapter != null && projectBox != null) {
        adapter.setStatus(status);
        adapter.setData(projectBox.getSubjects());
      }
    }
  }

  /**
   * 刷新界面时需要单独处理空数据布局
   *
   */
  public void showEmpty(boolean isShowEmpty) {
    // The parent calls this on every page, possibly before a page's view exists; the checks make
    // it a no-op then.
    if (adapter == null || emptyLayout == null || recyclerView == null) {
      return;
    }
    if (isShowEmpty) {
      // Passing null clears the rows shown from any earlier load.
      adapter.setData(null);
      emptyLayout.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      loadData(false);
    }
  }

  /**
   * 显示登录对话框
   */
  private void showLoginDialog() {
    if (getActivity() != null
        && (getActivity() instanceof HomePageActivity)) {
      // On HomePageActivity the dialog is shown only when the box tab (1) is showing.
      if (((HomePageActivity) getActivity()).getCurrentTab() != 1) {
        return;
      }
    }
    LoginDialog loginDialog = new LoginDialog();
    loginDialog.setListener(result -> {
      // -20000 is the only listener result acted on; it logs out through the menu activity.
      if (result == -20000) {
        if (getActivity() != null) {
          ((BaseMenuActivity) getActivity()).logout();
        }
      }
    });
    showDialog(loginDialog);
  }

  /**
   * @param isStartAnim 标志使用下拉刷新(false)还是加载骨架屏(true)
   */
  public void loadData(final boolean isStartAnim) {

    // Before onCreateView there are no views to update, so nothing is requested.
    if (refreshLayout == null) {
      return;
    }
    // Signed out: show the empty page with no request. Skip the dialog when isDoubleClick() is true.
    if (getActivity() != null && !MemberManager.getInstance().isValid()) {
      if (!DoubleUtils.isDoubleClick()) {
        showLoginDialog();
      }
      emptyLayout.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      // Clearing the flag here lets the next pull refresh run even though no request was sent.
      loading = false;
      refreshLayout.setRefreshing(false);
      return;
    }
    // An empty or null status sends no request; the spinner is stopped so a pull refresh does not
    // stay spinning.
    if (TextUtils.isEmpty(status)) {
      loading = false;
      refreshLayout.setRefreshing(false);
      return;
    }
    if (getActivity() instanceof HomePageActivity) {
      ((HomePageActivity) getActivity()).refreshMessageCount(false);
    }
    if (!isStartAnim) {
      refreshLayout.setRefreshing(true);
    } else {
      startLoadingAnimation();
    }
    // The common headers come first, then the cache age and the status form part are added to the
    // same params.
    RequestParams params = ConstantApi.withCommonHeaders(this);
    // 3600 * 10 = 36000 is passed as the cache max age; onRefresh calls CacheUtils.deleteRecursive
    // before each pull refresh.
    ConstantApi.withCacheMaxAge(params, 3600 * 10);
    params.addFormDataPart("subject_status", status);
    HttpRequest.get(ConstantApi.mySubjectUrl, params,
        new JsonRequestCallback("我的课题:" + status) {
          @Override
          public void handleJson(JSONObject json) {
            // The animation is stopped only when this load started it, matching the isStartAnim
            // branch above.
            if (isStartAnim) {
              stopLoadingAnimation();
            }
            loading = false;
            refreshLayout.setRefreshing(false);
            if (ConstantApi.isSuccess(json)) {
              // Rows are cleared before parsing, so a failed parse or an empty result shows no
              // rows from the previous reply.
              adapter.setData(null);
              try {
                JSONObject data = json.getJSONObject("data");
                projectBox = JSON.toJavaObject(data, ProjectBoxBean.class);
              } catch (ClassCastException e) {
                e.printStackTrace();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
              }
              if (projectBox.getSubjects().size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
              } else if (getActivity() != null) {
                try {
                  // A sorting error is only logged, and the list shows in whatever order it holds
                  // after the failure.
                  sortSubjects(projectBox);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                LayoutAnimationController controller = AnimationUtils
                    .loadLayoutAnimation(getActivity(), R.anim.layout_animation_alpha);
                recyclerView.setLayoutAnimation(controller);
                adapter.setData(projectBox.getSubjects());
                recyclerView.scheduleLayoutAnimation();
              }
            } else if (ConstantApi.isLoginExpired(json)) {
              // Expired login: log out and notify once. isDoubleClick() suppresses a repeat from the
              // other tab.
              if (!DoubleUtils.isDoubleClick() && getActivity() != null) {
                // The whole block is skipped when getActivity() is null, so neither logout call
                // runs then.
                BaseMenuActivity activity = (BaseMenuActivity) getActivity();
                activity.logoutUser();
                activity.logout();
                showToast(R.string.login_state_expire);
              }
            }
          }

          @Override
          public void onFailure(int errorCode, String msg) {
            // The spinner or skeleton is stopped and the flag cleared here too, so a failed
            // request does not block later refreshes.
            super.onFailure(errorCode, msg);
            if (isStartAnim) {
              stopLoadingAnimation();
            }
            loading = false;
            refreshLayout.setRefreshing(false);
            if (getActivity() != null) {
              ((BaseActivity) getActivity())
                  .showToastWithIcon(getString(R.string.network_server_failure),
                      R.drawable.ic_toast_failed);
            }
          }
        });
  }

  /**
   * 对课题排序: notice_num 大于0的课题置顶; 状态"0"按截止日期升序, 状态"1"按截止日期降序
   */
  private void sortSubjects(ProjectBoxBean boxBean) {
    // The bean's own list is reordered in place, and the adapter later receives that same list.
    // Example with deadline keys (dashes removed, parsed as int) A=30 notice 0, B=50 notice 2,
    // C=10 notice 1: temp is [B, C]; status "0" gives C, B, A and status "1" gives B, C, A.
    List<ProjectBoxBean.SubjectsBean> subjects = boxBean.getSubjects();
    List<ProjectBoxBean.SubjectsBean> temp = new ArrayList<>();
    for (ProjectBoxBean.SubjectsBean subjectsBean : subjects) {
      if (subjectsBean.getNotice_num() > 0) {
        temp.add(subjectsBean);
      }
    }
    // The pinned subjects leave the list only after it is sorted, so a sort that throws loses none.
    if ("0".equals(status)) {
      Collections.sort(subjects, (left, right) -> Integer
          .parseInt(left.getDeadline().replaceAll("-", ""))
          - Integer.parseInt(right.getDeadline().replaceAll("-", "")));
      if (!temp.isEmpty()) {
        // Pinned subjects are pulled out of the sorted list, sorted in the same direction, then
        // inserted at the front.
        subjects.removeAll(temp);
        Collections.sort(temp, (left, right) -> Integer
            .parseInt(left.getDeadline().replaceAll("-", ""))
            - Integer.parseInt(right.getDeadline().replaceAll("-", "")));
        subjects.addAll(0, temp);
      }
    } else if ("1".equals(status)) {
      Collections.sort(subjects, (left, right) -> Integer
          .parseInt(right.getDeadline().replaceAll("-", ""))
          - Integer.parseInt(left.getDeadline().replaceAll("-", "")));
      if (!temp.isEmpty()) {
        subjects.removeAll(temp);
        Collections.sort(temp, (left, right) -> Integer
            .parseInt(right.getDeadline().replaceAll("-", ""))
            - Integer.parseInt(left.getDeadline().replaceAll("-", "")));
        subjects.addAll(0, temp);
      }
    }
  }

  @Override
  protected void onLazyLoad() {
    super.onLazyLoad();
    // The first visible load uses the skeleton screen instead of the spinner.
    loadData(true);
  }

  @Override
  public void onRefresh() {
    // A pull while a request is in flight is ignored; the callbacks clear the flag.
    if (!loading) {
      loading = true;
      if (getActivity() != null) {
        CacheUtils.deleteRecursive(getActivity(), null);
      }
      loadData(false);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.box_empty_join:
        // checkLogin returning false ends the click here.
        if (getActivity() == null || !MemberManager.getInstance()
            .checkLogin((BaseMenuActivity) getActivity(), "")) {
          return;
        }
        // From MyProjectBoxActivity, after posting the switch to tab 0, every stacked activity
        // except HomePageActivity is removed from the list through the iterator and finished.
        if (getActivity() != null && (getActivity() instanceof MyProjectBoxActivity)) {
          HomeTabChange event = new HomeTabChange();
          event.setIndex(0);
          EventBus.getDefault().post(event);
          List<Activity> activityList = com.nortator.baselib.ActivityStack.getInstance().getActivities();
          for (Iterator<Activity> iterator = activityList.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            if (activity != null && !(activity instanceof HomePageActivity)) {
              iterator.remove();
              activity.finish();
            }
          }
        } else {
          // Elsewhere only the tab-change event is posted.
          HomeTabChange event = new HomeTabChange();
          event.setIndex(0);
          EventBus.getDefault().post(event);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 启动课题盒子加载骨架屏时的动画
   */
  private void startLoadingAnimation() {
    refreshLayout.setVisibility(View.GONE);
    skeletonView.setVisibility(View.VISIBLE);

    // X runs from -0.2 to 1.2 of the parent width, so each bar starts past the left edge and ends
    // past the right; each sweep takes 1 s and restarts without end.
    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.2f,
        Animation.RELATIVE_TO_PARENT, 1.2f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    anim.setDuration(1000);
    anim.setRepeatMode(TranslateAnimation.RESTART);
    anim.setRepeatCount(TranslateAnimation.INFINITE);
    // The same animation object drives all three bars, so they move in step.
    translateViewTop.startAnimation(anim);
    translateViewCenter.startAnimation(anim);
    translateViewBottom.startAnimation(anim);
  }

  /**
   * 停止加载动画
   */
  private void stopLoadingAnimation() {
    // The list is made visible again before the bars stop and the skeleton hides.
    refreshLayout.setVisibility(View.VISIBLE);
    translateViewTop.clearAnimation();
    translateViewCenter.clearAnimation();
    translateViewBottom.clearAnimation();
    skeletonView.setVisibility(View.GONE);
  }
}
