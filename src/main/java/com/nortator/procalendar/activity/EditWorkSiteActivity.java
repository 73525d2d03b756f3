/*
 * Lets the user pick a school. onCreate requests the list, the response fills both the adapter and
 * the schools array, and a row click sends that row's id to the server. On success the returned id
 * and name are written into the cached member and saved. If the launching intent asked for it, the
 * subscribe page opens next, and the page always closes. Both requests carry the common headers,
 * and a failed request only shows a toast.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.EditWorkSiteAdapter;
import com.nortator.procalendar.databean.EditWorkSiteBean;
import com.nortator.procalendar.fragment.ProjectMineFragment;
import com.nortator.procalendar.member.Member;
import com.nortator.procalendar.member.MemberManager;
import com.nortator.procalendar.net.ConstantApi;

/**
 * 选择学校：列表来自服务器，点选后保存到用户资料；从订阅入口进入时接着打开订阅页
 */
public class EditWorkSiteActivity extends BaseToolBarActivity {

    private EditWorkSiteAdapter adapter;
    /** 服务器返回的学校 {id, name}，与列表行一一对应 */
    private JSONArray schools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.edit_work_site_title);
        loadSchools();
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.activity_edit_work_site, parent, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EditWorkSiteAdapter(this);
        // The row position indexes the raw JSON array. This works because the adapter was filled
        // from that same array in the same order.
        adapter.setListener(position -> chooseSchool(schools.getJSONObject(position).getString("id")));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private void loadSchools() {
        HttpRequest.get(ConstantApi.schoolListUrl, ConstantApi.withCommonHeaders(this), new JsonRequestCallback("学校列表") {
            @Override
            public void handleJson(JSONObject json) {
                if (ConstantApi.isSuccess(json)) {
                    schools = json.getJSONArray("data");
                    // A response that is not a success leaves the list as it was and shows no
                    // message.
                    adapter.setData(schools.toJavaList(EditWorkSiteBean.class));
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                showToast(R.string.network_server_failure);
            }
        });
    }

    private void chooseSchool(String schoolId) {
        RequestParams params = ConstantApi.withCommonHeaders(this);
        params.addFormDataPart("school_id", schoolId);
        HttpRequest.post(ConstantApi.chooseSchoolUrl, params, new JsonRequestCallback("选择学校") {
            @Override
            public void handleJson(JSONObject json) {
                if (!ConstantApi.isSuccess(json)) {
                    // On a rejected choice the server's message is shown and the page stays open,
                    // so another school can be tried.
                    showToast(json.getString("message"));
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                Member member = MemberManager.getInstance().getMember();
                // The stored values come from the response, not from the clicked row, so the
                // profile holds what the server returned.
                member.school_id = data.getString("school_id");
                member.school_name = data.getString("school_name");
                MemberManager.getInstance().updateMember(member);
                // The extra defaults to false, so callers that don't set it just get the page
                // closed.
                if (getIntent().getBooleanExtra(ProjectMineFragment.EXTRA_CHOOSE_SCHOOL, false)) {
                    startActivity(new Intent(EditWorkSiteActivity.this, SubscribePushActivity.class));
                }
                finish();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                showToast(R.string.network_server_failure);
            }
        });
    }
}
