/*
 * Loads grouped filter tags from the server, shows the first three groups in three grids that do
 * not scroll on their own, and posts the ids of the selected tags back. Groups 0 and 1 each have
 * an "all" toggle. The toggle's boolean view tag and label follow countryAllChecked or
 * provinceAllChecked, which are recomputed from the tags' subscribed flags after a load and
 * whenever that group's adapter reports an item change. Clicking a toggle rewrites every flag in
 * its group. tagData is shared by the toggles, the adapter listeners and the submit step. A failed
 * load swaps the content for a retry layout, and a login event reloads the tags.
 */
package com.nortator.procalendar.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.CharUtils;
import com.nortator.baselib.utils.PreferenceUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.FilterTagAdapter;
import com.nortator.procalendar.databean.ProjectFilterTagBean;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.event.UserStateChangeEvent;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProjectFilterActivity extends BaseToolBarActivity {
    private FilterTagAdapter countryAdapter;
    private FilterTagAdapter provinceAdapter;
    private FilterTagAdapter otherAdapter;
    private AppCompatTextView countryAllView;
    private AppCompatTextView provinceAllView;
    private RelativeLayout bottomLayout;
    private NestedScrollView topScrollView;
    private RelativeLayout emptyLayout;

    /**
     * True when no tag in group 0 has subscribed == 0, which includes an empty group. Only
     * updateCountryAllState writes it, so the toggle clicks in onClick leave it stale until the
     * next recount.
     */
    private boolean countryAllChecked;
    private boolean provinceAllChecked;
    /**
     * Null until the first successful load and replaced on each reload. The toggle listeners
     * return early while it is null.
     */
    private ProjectFilterTagBean tagData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onUserStateChanged only receives
        // events while the activity exists.
        EventBus.getDefault().register(this);
        titleView.setText(getString(R.string.project_filter_toolbarname));
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup viewGroup) {
        // initViews must run before loadFilterTags, because the load callback touches the views
        // and adapters that initViews assigns.
        View centerView = inflater.inflate(R.layout.activity_project_filter, viewGroup, false);
        centerView.findViewById(R.id.base_ensure).setOnClickListener(this);
        initViews(centerView);
        loadFilterTags();
        return centerView;
    }

    /**
     * Scans group 0 and stops at the first tag with subscribed == 0. For example, flags [1,1,0]
     * give false and [1,1] give true. Only the field is set, so callers must also sync the view
     * tag and the label.
     */
    private void updateCountryAllState(ProjectFilterTagBean data) {
        List<ProjectFilterTagBean.GroupsBean.TagsBean> countryTagsList = data.getGroups().get(0).getTags();
        boolean countryTagAll = true;
        for (ProjectFilterTagBean.GroupsBean.TagsBean tag : countryTagsList) {
            if (tag.getSubscribed() == 0) {
                countryTagAll = false;
                break;
            }
        }
        countryAllChecked = countryTagAll;
    }

    /**
     * The same scan as updateCountryAllState, for group 1 into provinceAllChecked.
     */
    private void updateProvinceAllState(ProjectFilterTagBean data) {
        List<ProjectFilterTagBean.GroupsBean.TagsBean> provinceTagsList = data.getGroups().get(1).getTags();
        boolean provinceTagAll = true;
        for (ProjectFilterTagBean.GroupsBean.TagsBean tag : provinceTagsList) {
            if (tag.getSubscribed() == 0) {
                provinceTagAll = false;
                break;
            }
        }
        provinceAllChecked = provinceTagAll;
    }

    private void initViews(View v) {
        countryAllView = v.findViewById(R.id.country_all);
        // Starts as false so the first click selects all. onClick casts this tag to boolean, so it
        // must always hold a Boolean.
        countryAllView.setTag(false);
        countryAllView.setOnClickListener(this);
        provinceAllView = v.findViewById(R.id.province_all);
        provinceAllView.setTag(false);
        provinceAllView.setOnClickListener(this);
        emptyLayout = v.findViewById(R.id.rl_network_empty);
        topScrollView = v.findViewById(R.id.base_top);
        bottomLayout = v.findViewById(R.id.base_bottom);
        v.findViewById(R.id.filter_empty_btn).setOnClickListener(this);

        RecyclerView countryRecycler = v.findViewById(R.id.recycler_country);
        // With vertical scrolling refused here and nested scrolling turned off below, each grid is
        // laid out at full height and the enclosing scroll view does all the scrolling.
        GridLayoutManager countryLayoutManager = new GridLayoutManager(this, 3,
                GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        countryRecycler.setLayoutManager(countryLayoutManager);
        RecyclerView provinceRecycler = v.findViewById(R.id.recycler_province);
        GridLayoutManager provinceLayoutManager = new GridLayoutManager(this, 3,
                GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        provinceRecycler.setLayoutManager(provinceLayoutManager);
        RecyclerView otherRecycler = v.findViewById(R.id.recycler_other);
        GridLayoutManager otherLayoutManager = new GridLayoutManager(this, 3,
                GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        otherRecycler.setLayoutManager(otherLayoutManager);

        countryRecycler.setNestedScrollingEnabled(false);
        provinceRecycler.setNestedScrollingEnabled(false);
        otherRecycler.setNestedScrollingEnabled(false);

        countryAdapter = new FilterTagAdapter(this);
        provinceAdapter = new FilterTagAdapter(this);
        otherAdapter = new FilterTagAdapter(this);
        // Listeners are attached before the adapters are set on their RecyclerViews.
        setAdapterListeners();
        countryRecycler.setAdapter(countryAdapter);
        provinceRecycler.setAdapter(provinceAdapter);
        otherRecycler.setAdapter(otherAdapter);

        // The same 16dp gap is used for all three 3-column grids; SpacingItemDecoration splits it
        // between neighbouring items.
        countryRecycler.addItemDecoration(new SpacingItemDecoration(3, CharUtils.dipToPx(this, 16)));
        provinceRecycler.addItemDecoration(new SpacingItemDecoration(3, CharUtils.dipToPx(this, 16)));
        otherRecycler.addItemDecoration(new SpacingItemDecoration(3, CharUtils.dipToPx(this, 16)));
    }

    private void setAdapterListeners() {
        // Only ITEM_CHANGE_CODE triggers a recount; other codes are ignored. Before the first successful
        // load there is no data, so nothing changes.
        countryAdapter.setListener(code -> {
            if (code == FilterTagAdapter.ITEM_CHANGE_CODE) {
                if (tagData == null) {
                    return;
                }
                updateCountryAllState(tagData);
                // The tag is updated together with the label so the next toggle click reads the
                // recounted state. For example, after the user selects the last unselected tag,
                // the next click clears all instead of selecting all.
                countryAllView.setTag(countryAllChecked);
                setAllButtonText(countryAllView, countryAllChecked);
            }
        });
        provinceAdapter.setListener(code -> {
            if (code == FilterTagAdapter.ITEM_CHANGE_CODE) {
                if (tagData == null) {
                    return;
                }
                updateProvinceAllState(tagData);
                provinceAllView.setTag(provinceAllChecked);
                setAllButtonText(provinceAllView, provinceAllChecked);
            }
        });
    }

    /**
     * Shows the first label when checked and the second otherwise.
     */
    private void setAllButtonText(AppCompatTextView textView, boolean checked) {
        if (checked) {
            textView.setText("取消全选");
        } else {
            textView.setText("全选");
        }
    }

    /**
     * A null result leaves the views untouched. Otherwise both toggles are recounted and synced.
     * Group 2 has no toggle.
     */
    private void applyFilterData(ProjectFilterTagBean data) {
        if (data == null) {
            return;
        }
        updateCountryAllState(data);
        updateProvinceAllState(data);
        countryAllView.setTag(countryAllChecked);
        setAllButtonText(countryAllView, countryAllChecked);
        provinceAllView.setTag(provinceAllChecked);
        setAllButtonText(provinceAllView, provinceAllChecked);
    }

    @Override
    public void onClick(View v) {
        if (R.id.filter_empty_btn == v.getId()) {
            // The retry button on the empty layout runs the same load as the first one.
            loadFilterTags();
        } else if (R.id.country_all == v.getId()) {
            List<ProjectFilterTagBean.GroupsBean.TagsBean> countryTagsList = tagData.getGroups().get(0).getTags();
            // A true tag means all are currently selected, so the click clears every flag to 0 and
            // flips the toggle to false. A false tag sets every flag to 1. This branch
            // dereferences tagData without a null check.
            if ((boolean) v.getTag()) {
                v.setTag(false);
                setAllButtonText(countryAllView, false);
                for (ProjectFilterTagBean.GroupsBean.TagsBean bean : countryTagsList) {
                    bean.setSubscribed(0);
                }
            } else {
                v.setTag(true);
                setAllButtonText(countryAllView, true);
                for (ProjectFilterTagBean.GroupsBean.TagsBean bean : countryTagsList) {
                    bean.setSubscribed(1);
                }
            }
            // Redraws the grid so the rewritten flags show.
            countryAdapter.notifyDataSetChanged();
        } else if (R.id.province_all == v.getId()) {
            // Same flow as the group 0 toggle, for group 1 and provinceAdapter.
            List<ProjectFilterTagBean.GroupsBean.TagsBean> provinceTagsList = tagData.getGroups().get(1).getTags();
            if ((boolean) v.getTag()) {
                v.setTag(false);
                setAllButtonText(provinceAllView, false);
                for (ProjectFilterTagBean.GroupsBean.TagsBean bean : provinceTagsList) {
                    bean.setSubscribed(0);
                }
            } else {
                v.setTag(true);
                setAllButtonText(provinceAllView, true);
                for (ProjectFilterTagBean.GroupsBean.TagsBean bean : provinceTagsList) {
                    bean.setSubscribed(1);
                }
            }
            provinceAdapter.notifyDataSetChanged();
        } else if (R.id.base_ensure == v.getId()) {
            submitSubscribedTags();
        } else {
            // Any other id goes to the base class handler.
            super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An exception thrown while unregistering is printed instead of propagating out of
        // onDestroy.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void submitSubscribedTags() {
        // 检测登录
        if (!MemberManager.getInstance().checkLogin(this, "")) {
            return;
        }
        // 提交订阅项目
        List<Integer> subTags = new ArrayList<>();
        // Collects ids whose flag is exactly 1 from groups 0, 1 and 2 in that order. For example,
        // ids 3 and 7 flagged become the form field tags = "[3,7]".
        List<ProjectFilterTagBean.GroupsBean.TagsBean> countryTags = tagData.getGroups().get(0).getTags();
        for (ProjectFilterTagBean.GroupsBean.TagsBean tag : countryTags) {
            if (tag.getSubscribed() == 1) {
                subTags.add(tag.getId());
            }
        }
        List<ProjectFilterTagBean.GroupsBean.TagsBean> provinceTags = tagData.getGroups().get(1).getTags();
        for (ProjectFilterTagBean.GroupsBean.TagsBean tag : provinceTags) {
            if (tag.getSubscribed() == 1) {
                subTags.add(tag.getId());
            }
        }
        List<ProjectFilterTagBean.GroupsBean.TagsBean> otherTags = tagData.getGroups().get(2).getTags();
        for (ProjectFilterTagBean.GroupsBean.TagsBean tag : otherTags) {
            if (tag.getSubscribed() == 1) {
                subTags.add(tag.getId());
            }
        }
        // If nothing is selected, a tip is shown and no request is sent.
        if (subTags.size() == 0) {
            showToast(R.string.project_filter_error_param_tip);
            return;
        }
        // The progress dialog is dismissed in both the success and failure callbacks.
        DefaultProgressDialog progressDialog = new DefaultProgressDialog();
        progressDialog.setMessage(getString(R.string.dialog_progress_commit));
        showDialogFragment(progressDialog);
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("tags", JSON.toJSONString(subTags));
        HttpRequest.post(ConstantApi.subscribeTagsUrl, params, new JsonRequestCallback("订阅课题提交按钮") {
            @Override
            public void handleJson(JSONObject json) {
                ProjectFilterActivity.this.dismissCurrentDialog();
                if (ConstantApi.isSuccess(json)) {
                    // Marks in preferences that the tags changed, then confirms and closes the
                    // screen. A non-success response keeps the screen open with the server
                    // message.
                    PreferenceUtils.getInstance().setHallTagChanged();
                    ProjectFilterActivity.this.showToast(ProjectFilterActivity.this.getString(R.string.save_success));
                    ProjectFilterActivity.this.finish();
                } else {
                    String errorMsg = json.getString("message");
                    ProjectFilterActivity.this.showToastWithIcon(errorMsg, R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // The base handler runs first here; the load callback calls it last.
                super.onFailure(statusCode, error);
                ProjectFilterActivity.this.dismissCurrentDialog();
                ProjectFilterActivity.this.showToastWithIcon(error, R.drawable.ic_toast_failed);
            }
        });
    }

    /**
     * Called from createCenterView, from the retry button and on login. Each call shows its own
     * progress dialog.
     */
    private void loadFilterTags() {
        DefaultProgressDialog progressDialog = new DefaultProgressDialog();
        progressDialog.setMessage(getString(R.string.progress_loading_data));
        showDialogFragment(progressDialog);
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.post(ConstantApi.groupTagsUrl, params, new JsonRequestCallback("所有课题分组标签") {
            @Override
            public void handleJson(JSONObject json) {
                ProjectFilterActivity.this.dismissCurrentDialog();
                if (ConstantApi.isSuccess(json)) {
                    // Shows the content and hides the empty layout, then parses "data" into
                    // tagData. Toggle states are computed before the three adapters receive the
                    // tag lists of groups 0, 1 and 2, so the response must contain at least three
                    // groups.
                    bottomLayout.setVisibility(View.VISIBLE);
                    topScrollView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    JSONObject mainObject = json.getJSONObject("data");
                    tagData = JSON.toJavaObject(mainObject, ProjectFilterTagBean.class);
                    applyFilterData(tagData);
                    countryAdapter.setData(tagData.getGroups().get(0).getTags());
                    provinceAdapter.setData(tagData.getGroups().get(1).getTags());
                    otherAdapter.setData(tagData.getGroups().get(2).getTags());
                } else {
                    // Hides the content, shows the retry layout and shows the server message.
                    // tagData keeps any earlier value.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    topScrollView.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    String errorMsg = json.getString("message");
                    ProjectFilterActivity.this.showToastWithIcon(errorMsg, R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // A transport failure gives the same layout as a non-success response, but with a
                // generic network message instead of a server one.
                ProjectFilterActivity.this.dismissCurrentDialog();
                bottomLayout.setVisibility(View.INVISIBLE);
                topScrollView.setVisibility(View.INVISIBLE);
                emptyLayout.setVisibility(View.VISIBLE);
                ProjectFilterActivity.this.showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
                super.onFailure(statusCode, error);
            }
        });
    }

    /**
     * Gives equal gaps between columns with no outer margin. With spacing 48 and 3 columns, column
     * 0 gets left 0 and right 32, column 1 gets 16 and 16, and column 2 gets 32 and 0. Each gap
     * between neighbours adds up to 48, and every item loses 32 in width. Only items from the
     * second row down get a top gap.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;

        SpacingItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount; // item column
            outRect.left = spacing * column / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

    /**
     * POSTING runs the handler on the thread that posted the event. Only a login triggers a
     * reload; a logout is ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUserStateChanged(UserStateChangeEvent event) {
        if (event.isLogin()) {
            loadFilterTags();
        }
    }
}
