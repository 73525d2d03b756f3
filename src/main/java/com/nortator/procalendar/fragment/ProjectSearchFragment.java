/*
 * Shows search results for one subject status, which the host sets through setSubjectStatus.
 * searchProjects sends the keyword and status, then either shows the empty bar or sorts the
 * results by deadline and fills the adapter, and tapping a result opens the project detail. The
 * status and last result are saved to the instance state and restored after view creation, so a
 * recreated fragment shows the same list without a new request. The bottom button asks the host
 * search activity for its upload dialog.
 */
package com.nortator.procalendar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.fragment.BaseFragment;
import com.nortator.baselib.listener.PerformItemListener;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.baselib.utils.DoubleUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.ProjectDetailShareActivity;
import com.nortator.procalendar.activity.ProjectSearchActivity;
import com.nortator.procalendar.adapter.SearchResultAdapter;
import com.nortator.procalendar.databean.SearchResultBean;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.net.ConstantApi;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;

public class ProjectSearchFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Sent as subject_status. It also picks the sort direction: 0 puts the earliest deadline
     * first, any other value the latest first.
     */
    private int subjectStatus;
    private SearchResultBean searchResult;
    private RecyclerView resultRecycler;
    private LinearLayout emptyView;
    private SearchResultAdapter resultAdapter;
    private LinearLayoutManager layoutManager;

    public void setSubjectStatus(int subjectStatus) {
        this.subjectStatus = subjectStatus;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_content, container, false);
        this.resultRecycler = view.findViewById(R.id.base_recycler);
        if (this.layoutManager == null) {
            this.layoutManager = new LinearLayoutManager(getActivity());
        }
        this.resultRecycler.setLayoutManager(this.layoutManager);
        this.resultAdapter = new SearchResultAdapter(getActivity());
        this.resultAdapter.setListener(new PerformItemListener<String>() {
            @Override
            public void onPerformItem(int operationCode, String object) {
                if (operationCode == SearchResultAdapter.SEARCH_CLICK_CODE && ProjectSearchFragment.this.getActivity() != null) {
                    Intent intent = new Intent(ProjectSearchFragment.this.getActivity(), ProjectDetailShareActivity.class);
                    intent.putExtra("project_id", object);
                    ProjectSearchFragment.this.startActivity(intent);
                }
            }
        });
        this.resultRecycler.setAdapter(this.resultAdapter);
        // base_bar serves as the empty-result view.
        this.emptyView = view.findViewById(R.id.base_bar);
        view.findViewById(R.id.base_bottom).setOnClickListener(this);
        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("paramType", this.subjectStatus);
        // searchResult is null until the first successful search.
        outState.putParcelable("searchBean", this.searchResult);
    }

    /**
     * Runs after onCreateView, so the views and the adapter exist. A null bundle means a fresh
     * start with nothing to restore. A missing or empty saved result shows the empty view.
     */
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.subjectStatus = savedInstanceState.getInt("paramType");
            this.searchResult = savedInstanceState.getParcelable("searchBean");
            if (this.searchResult == null || this.searchResult.getSubjects().isEmpty() || this.resultAdapter == null) {
                this.resultRecycler.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // Mirrors the success path of searchProjects: the result count is enabled before the
            // data is set.
            this.resultAdapter.showResultCount();
            this.resultAdapter.setData(this.searchResult.getSubjects());
        }
    }

    public void onClick(View v) {
        if (R.id.base_bottom == v.getId() && getActivity() != null) {
            MobclickAgent.onEvent(getActivity(), "user_upload_project_search");
            ((ProjectSearchActivity) getActivity()).showOfferDialog();
        }
    }

    public void searchProjects(String keywords) {
        // When the tap counts as a double click, no new progress dialog is shown, but the request
        // is still sent.
        if (!DoubleUtils.isDoubleClick()) {
            DefaultProgressDialog progressDialog = new DefaultProgressDialog();
            progressDialog.setMessage(ProjectSearchFragment.this.getString(R.string.progress_loading_data));
            showDialog(progressDialog);
        }
        RequestParams params = ConstantApi.withCommonHeaders(ProjectSearchFragment.this);
        params.addFormDataPart("keyword", keywords);
        params.addFormDataPart("subject_status", subjectStatus);
        // The callback tag includes the status, so tabs searching different statuses log
        // separately.
        HttpRequest.get(ConstantApi.searchUrl, params, new JsonRequestCallback("搜索课题" + subjectStatus) {
            @Override
            public void handleJson(JSONObject jsonBody) {
                // The dialog is dismissed first, whatever the response holds.
                dismissDialog();
                if (ConstantApi.isSuccess(jsonBody)) {
                    ProjectSearchFragment.this.resultAdapter.showResultCount();
                    JSONObject subjectObject = jsonBody.getJSONObject("data");
                    ProjectSearchFragment.this.searchResult = JSON.toJavaObject(subjectObject, SearchResultBean.class);
                    if (ProjectSearchFragment.this.searchResult.getSubjects().size() == 0) {
                        ProjectSearchFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ProjectSearchFragment.this.resultRecycler.setVisibility(View.GONE);
                        // Clears any earlier results from the adapter along with the view switch.
                        ProjectSearchFragment.this.resultAdapter.setData(null);
                        return;
                    }

                    // A sort failure, such as a non-numeric deadline, is only logged, and the list
                    // is shown in whatever order it then holds.
                    try {
                        sortByDeadline(searchResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ProjectSearchFragment.this.emptyView.setVisibility(View.GONE);
                    ProjectSearchFragment.this.resultRecycler.setVisibility(View.VISIBLE);
                    ProjectSearchFragment.this.resultAdapter.setData(searchResult.getSubjects());
                    return;
                }
                // When the server reports failure, its message is toasted and the current list
                // stays.
                ProjectSearchFragment.this.showToast(jsonBody.getString("message"));
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                dismissDialog();
                showToast(getString(R.string.network_server_failure));
            }
        });
    }

    /**
     * Deadlines lose their dashes and are parsed as ints, so YYYY-MM-DD becomes YYYYMMDD. Status 0
     * sorts ascending and any other status sorts descending by swapping the operands. Eight-digit
     * differences cannot overflow an int.
     */
    private void sortByDeadline(SearchResultBean searchResult) {
        if (subjectStatus == 0) {
            Collections.sort(searchResult.getSubjects(), (o1, o2) -> {
                int before = Integer.parseInt(o1.getDeadline().replaceAll("-", ""));
                int after = Integer.parseInt(o2.getDeadline().replaceAll("-", ""));
                return before - after;
            });
        } else {
            Collections.sort(searchResult.getSubjects(), (o1, o2) -> {
                int before = Integer.parseInt(o1.getDeadline().replaceAll("-", ""));
                int after = Integer.parseInt(o2.getDeadline().replaceAll("-", ""));

                return after - before;
            });
        }
    }
}
