/*
 * Shows the project hall list and keeps it fresh. Creating the view shows a skeleton with a
 * sweeping animation and fetches subjects with a cache max age of 36000. The subjects are sorted
 * by deadline, earliest first, and handed to the adapter, and then the banner is fetched to add or
 * update the list header. A swipe refresh clears the cache, resets the footer and fetches again
 * with the spinner instead of the skeleton, and the refreshing flag blocks overlapping refreshes.
 * EventBus news events replace one banner post in place. setHomeActivity must be called before
 * onCreateView, which dereferences homeActivity.
 */
package com.nortator.procalendar.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.fragment.BaseFragment;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CacheUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.procalendar.activity.HomePageActivity;
import com.nortator.procalendar.activity.ProjectDetailShareActivity;
import com.nortator.procalendar.adapter.ProjectHallAdapter;
import com.nortator.procalendar.databean.HallBannerBean;
import com.nortator.procalendar.databean.ProjectHallBean;
import com.nortator.procalendar.event.BannerNewsChanged;
import com.nortator.procalendar.net.ConstantApi;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProjectHallFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Used for resources, the layout manager, the adapter and toasts, so it must be set before the
     * view is created.
     */
    private HomePageActivity homeActivity;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout hallEmptyView;
    private LinearLayout baseEmptyView;
    private ScrollView skeletonView;
    private LinearLayoutManager layoutManager;
    private LoadMoreListener scrollListener;
    private ProjectHallAdapter hallAdapter;
    private ProjectHallBean hallBean;
    private HallBannerBean bannerBean;

    private View topTranslateView;
    private View centerTranslateView;
    private View bottomTranslateView;

    /**
     * Set by onRefresh and cleared when a non-first load succeeds or fails, so a second swipe
     * during a running request is ignored.
     */
    private boolean refreshing = false;

    /**
     * Switches the adapter footer to loading when the user scrolls down and the list settles with
     * its last item, the footer, visible.
     */
    private class LoadMoreListener extends RecyclerView.OnScrollListener {
        private boolean scrolledDown;

        LoadMoreListener() {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Keeps only the direction of the latest scroll step, so settling at the bottom after
            // an upward scroll does not trigger loading.
            this.scrolledDown = dy > 0;
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The footer changes only from "show_empty", so later
            // settles at the bottom do nothing while it shows "show_loading" or "show_upload".
            if (newState == RecyclerView.SCROLL_STATE_IDLE && this.scrolledDown && ProjectHallFragment.this.layoutManager.findLastVisibleItemPosition() == ProjectHallFragment.this.hallAdapter.getItemCount() - 1 && ProjectHallFragment.this.getActivity() != null && ProjectHallFragment.this.hallAdapter.getState().equals(ProjectHallAdapter.STATE_EMPTY)) {
                ProjectHallFragment.this.hallAdapter.setState(ProjectHallAdapter.STATE_LOADING);
                // Rebinds only the last position, the footer, so it shows the new state without
                // redrawing the rest of the list.
                ProjectHallFragment.this.hallAdapter.notifyItemChanged(ProjectHallFragment.this.hallAdapter.getItemCount() - 1);
            }
        }
    }

    public void setHomeActivity(HomePageActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so events arrive for the fragment's whole
        // life and not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_content, container, false);
        this.recyclerView = view.findViewById(R.id.base_recycler);
        this.refreshLayout = view.findViewById(R.id.base_refresh);
        // Reads the color from homeActivity rather than getActivity(), another reason
        // setHomeActivity must come first.
        this.refreshLayout.setColorSchemeColors(this.homeActivity.getResources().getColor(R.color.base_blue));
        this.refreshLayout.setDistanceToTriggerSync(120);
        this.refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        this.refreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        this.refreshLayout.setOnRefreshListener(this);
        this.hallEmptyView = view.findViewById(R.id.hall_empty_view);
        this.baseEmptyView = view.findViewById(R.id.base_empty);
        this.skeletonView = view.findViewById(R.id.skeleton_loading);
        // Returning true consumes every touch, so the placeholder can't be scrolled or tapped
        // through while loading.
        this.skeletonView.setOnTouchListener((v, event) -> true);

        this.topTranslateView = view.findViewById(R.id.translate_view_top);
        this.centerTranslateView = view.findViewById(R.id.translate_view_center);
        this.bottomTranslateView = view.findViewById(R.id.translate_view_bottom);

        // The guard skips clicks that arrive after the fragment is detached, and the cast assumes
        // the host is a BaseMenuActivity.
        view.findViewById(R.id.hall_empty_button).setOnClickListener(v -> {
            if (ProjectHallFragment.this.getActivity() == null) {
                return;
            }
            MobclickAgent.onEvent(ProjectHallFragment.this.homeActivity, "user_upload_project_home_no_projects");
            ((BaseMenuActivity) ProjectHallFragment.this.getActivity()).showOfferProjectDialog();
        });
        // Retries as a non-first load, so the swipe spinner shows instead of the skeleton.
        view.findViewById(R.id.detail_empty_btn).setOnClickListener(v -> ProjectHallFragment.this.loadProjects(false));
        this.layoutManager = new LinearLayoutManager(this.homeActivity, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter reports item events with the project id as the string, and openProjectDetail
        // filters them.
        this.hallAdapter = new ProjectHallAdapter(this.homeActivity, this.layoutManager, new PerformItemListener<String>() {
            @Override
            public void onPerformItem(int operationCode, String object) {
                ProjectHallFragment.this.openProjectDetail(operationCode, object);
            }
        });
        // One listener is kept for the fragment and removed in onDestroyView, so a recreated view
        // gets the same instance added once.
        if (this.scrollListener == null) {
            this.scrollListener = new LoadMoreListener();
        }
        this.recyclerView.addOnScrollListener(this.scrollListener);
        this.recyclerView.setAdapter(this.hallAdapter);
        // The first load shows the skeleton rather than the spinner.
        loadProjects(true);
        return view;
    }

    /**
     * Runs only after a non-empty subject list is shown. The header is added when the adapter has
     * none yet and updated otherwise, and if both the banner and post lists are empty, any
     * existing header is left as it was.
     */
    private void loadBanner() {
        HttpRequest.get(ConstantApi.sliderIndexUrl, ConstantApi.withCommonHeaders(ProjectHallFragment.this), new JsonRequestCallback("获取大厅banner") {
            @Override
            public void handleJson(JSONObject jsonBody) {
                if (ConstantApi.isSuccess(jsonBody)) {
                    JSONObject dataObject = jsonBody.getJSONObject("data");
                    ProjectHallFragment.this.bannerBean = JSON.toJavaObject(dataObject, HallBannerBean.class);
                    if (ProjectHallFragment.this.bannerBean.getBanner().size() != 0 || ProjectHallFragment.this.bannerBean.getPost().size() != 0) {
                        if (ProjectHallFragment.this.hallAdapter.getHeaderCount() == 0) {
                            ProjectHallFragment.this.hallAdapter.showBanner(ProjectHallFragment.this.bannerBean);
                        } else {
                            ProjectHallFragment.this.hallAdapter.updateBanner(ProjectHallFragment.this.bannerBean);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only EVENT_JOIN_CLICK opens the detail screen; other codes are ignored. The id arrives as
     * operationObj, and activity_type marks the home page as the origin.
     */
    private void openProjectDetail(int operationCode, String operationObj) {
        if (operationCode == ProjectHallAdapter.EVENT_JOIN_CLICK && this.homeActivity != null) {
            Intent intent = new Intent(this.homeActivity, ProjectDetailShareActivity.class);
            intent.putExtra("project_id", operationObj);
            intent.putExtra("activity_type", "home");
            this.homeActivity.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first onCreateView, so the banner is only resumed or
        // paused once it exists.
        if (hallAdapter != null) {
            hallAdapter.resumeBanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hallAdapter != null) {
            hallAdapter.pauseBanner();
        }
    }

    /**
     * firstLoad selects the feedback: the skeleton for the first load, the swipe spinner
     * otherwise. It returns at once if the view has not been created yet.
     */
    public void loadProjects(final boolean firstLoad) {
        if (this.refreshLayout == null) {
            return;
        }
        if (firstLoad) {
            showLoadingAnimation();
        }
        RequestParams params = ConstantApi.withCommonHeaders(this.homeActivity);
        // The response may come from cache under this max age; onRefresh deletes the cache first
        // so a swipe fetches fresh data.
        ConstantApi.withCacheMaxAge(params, 36000);
        if (!firstLoad && this.refreshLayout != null) {
            this.refreshLayout.setRefreshing(true);
        }
        HttpRequest.get(ConstantApi.subjectsUrl, params, new JsonRequestCallback("拉取课题大厅的数据") {
            @Override
            public void handleJson(JSONObject jsonBody) {
                // Success and failure both stop the spinner and reset refreshing, so swipe
                // refresh works again.
                if (!firstLoad && ProjectHallFragment.this.refreshLayout != null) {
                    ProjectHallFragment.this.refreshLayout.setRefreshing(false);
                    ProjectHallFragment.this.refreshing = false;
                }

                if (firstLoad) {
                    hideLoadingAnimation();
                }

                // When the server reports failure, only its message is toasted and the current
                // views stay as they were.
                if (ConstantApi.isSuccess(jsonBody)) {
                    // A parse failure, an empty subject list or a failed sort each switch to the
                    // hall empty view instead of the list.
                    try {
                        JSONObject subjectObject = jsonBody.getJSONObject("data");
                        ProjectHallFragment.this.hallBean = subjectObject.toJavaObject(ProjectHallBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ProjectHallFragment.this.showEmptyView();
                        return;
                    }

                    if (ProjectHallFragment.this.hallBean.getSubjects().size() == 0) {
                        ProjectHallFragment.this.showEmptyView();
                        return;
                    }

                    try {
                        sortSubjectsByDeadline(hallBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ProjectHallFragment.this.showEmptyView();
                        return;
                    }
                    ProjectHallFragment.this.recyclerView.setVisibility(View.VISIBLE);
                    ProjectHallFragment.this.baseEmptyView.setVisibility(View.GONE);
                    ProjectHallFragment.this.hallEmptyView.setVisibility(View.GONE);
                    // The layout animation is set before setData and scheduled after it, so the
                    // newly bound rows fade in.
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(
                            ProjectHallFragment.this.homeActivity, R.anim.layout_animation_alpha
                    );
                    recyclerView.setLayoutAnimation(controller);
                    // Two or fewer projects make the footer invite an upload. The state is set
                    // before setData so the footer binds with it.
                    if (hallBean.getSubjects().size() <= 2) {
                        hallAdapter.setState(ProjectHallAdapter.STATE_UPLOAD);
                    }
                    hallAdapter.setData(hallBean.getSubjects());
                    recyclerView.scheduleLayoutAnimation();
                    // The badge update and the banner fetch run only after a non-empty list has
                    // been shown.
                    homeActivity.updateBadgeFromHall(hallBean);
                    loadBanner();

                } else {
                    homeActivity.showToastWithIcon(jsonBody.getString("message"), R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                if (!firstLoad && ProjectHallFragment.this.refreshLayout != null) {
                    ProjectHallFragment.this.refreshLayout.setRefreshing(false);
                    ProjectHallFragment.this.refreshing = false;
                }

                if (firstLoad) {
                    hideLoadingAnimation();
                }

                showNetworkError();
                ProjectHallFragment.this.homeActivity.showToastWithIcon(ProjectHallFragment.this.homeActivity.getString(R.string.network_server_failure), R.drawable.ic_toast_failed);
            }
        });
    }


    /**
     * Hides the list and the network-error view and updates the activity badge from the current
     * hallBean.
     */
    private void showEmptyView() {
        hallEmptyView.setVisibility(View.VISIBLE);
        baseEmptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        homeActivity.updateBadgeFromHall(hallBean);
    }

    private void showNetworkError() {
        hallEmptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        baseEmptyView.setVisibility(View.VISIBLE);
    }


    /**
     * Each deadline has its dashes removed and is parsed as an int, so a YYYY-MM-DD string becomes
     * YYYYMMDD and numeric order follows date order when fields are zero-padded. A non-numeric
     * deadline throws NumberFormatException, which the caller catches. The difference of two
     * eight-digit values stays within int range.
     */
    private void sortSubjectsByDeadline(ProjectHallBean hallBean) {
        Collections.sort(hallBean.getSubjects(), (o1, o2) -> {
            int before = Integer.parseInt(o1.getDeadline().replaceAll("-", ""));
            int after = Integer.parseInt(o2.getDeadline().replaceAll("-", ""));
            return before - after;
        });
    }

    @Override
    public void onRefresh() {
        // Clears the cache, then resets the footer to empty so the load-more listener can fire
        // again on the new list.
        if (!refreshing) {
            CacheUtils.deleteRecursive(this.homeActivity, null);
            this.refreshing = true;
            this.hallAdapter.setState(ProjectHallAdapter.STATE_EMPTY);
            loadProjects(false);
        }
    }

    public void onDestroyView() {
        // Detaches the listener from the old RecyclerView before the view is torn down.
        if (this.recyclerView != null && this.scrollListener != null) {
            this.recyclerView.removeOnScrollListener(this.scrollListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Acts only once a banner with posts has loaded. The event's JSON is parsed into a post, its
     * read_count string is raised by one (for example "41" becomes "42") and the post replaces the
     * one at the event index. The index must lie within the post list, and read_count must parse
     * as an int.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsChange(BannerNewsChanged newsChanged) {
        if (this.bannerBean != null && this.bannerBean.getPost().size() != 0) {
            int index = newsChanged.getIndex();
            HallBannerBean.PostBean newPost = JSON.toJavaObject((JSONObject) JSON.parse(newsChanged.getNews()), HallBannerBean.PostBean.class);
            newPost.setRead_count(String.valueOf(Integer.parseInt(newPost.getRead_count()) + 1));
            this.bannerBean.getPost().set(index, newPost);
            this.hallAdapter.updateBanner(this.bannerBean);
        }
    }

    /**
     * One TranslateAnimation is shared by all three bars, so they sweep in step from 20% of the
     * parent's width left of their place to 120% right of it over 1000 ms, restarting endlessly.
     */
    private void showLoadingAnimation() {
        refreshLayout.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -0.2F,
                Animation.RELATIVE_TO_PARENT, 1.2F,
                Animation.RELATIVE_TO_PARENT, 0.0F,
                Animation.RELATIVE_TO_PARENT, 0.0F);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatMode(Animation.RESTART);
        translateAnimation.setRepeatCount(Animation.INFINITE);

        topTranslateView.startAnimation(translateAnimation);
        centerTranslateView.startAnimation(translateAnimation);
        bottomTranslateView.startAnimation(translateAnimation);
    }

    /**
     * Reverses showLoadingAnimation: the list container comes back and the three bars stop
     * sweeping.
     */
    private void hideLoadingAnimation() {
        refreshLayout.setVisibility(View.VISIBLE);
        skeletonView.setVisibility(View.GONE);

        topTranslateView.clearAnimation();
        centerTranslateView.clearAnimation();
        bottomTranslateView.clearAnimation();
    }
}
