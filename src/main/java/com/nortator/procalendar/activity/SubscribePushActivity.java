/*
 * Lets the user switch push-notification tags on and off. loadTags fetches every tag group from
 * the server, keeps the whole response in pushBean, and flattens all groups into one list for a
 * three-column grid. Whenever the adapter reports ITEM_CHANGE_CODE, saveTags walks pushBean again,
 * collects the ids of subscribed tags and posts the full set. The adapter receives the same
 * TagsBean objects that pushBean holds, so saveTags sees exactly the subscribed flags stored on
 * those objects. No save can be meaningful before loadTags has filled pushBean.
 */
package com.nortator.procalendar.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.listener.JsonRequestCallback;
import com.nortator.procalendar.R;
import com.nortator.procalendar.adapter.SubscribePushAdapter;
import com.nortator.procalendar.databean.SubscribePushBean;
import com.nortator.procalendar.dialog.DefaultProgressDialog;
import com.nortator.procalendar.net.ConstantApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送订阅: 所有标签及其开关, 每次切换后保存
 */
public class SubscribePushActivity extends BaseToolBarActivity {

    /**
     * Created in createCenterView before loadTags runs, so the load callback always has an adapter
     * to fill.
     */
    private SubscribePushAdapter adapter;
    /**
     * Written only by a successful load and read by every save. It stays null until the first load
     * succeeds.
     */
    private SubscribePushBean pushBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.subscribe_push_title);
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        View centerView = inflater.inflate(R.layout.activity_subscribe_push, parent, false);
        RecyclerView recyclerView = centerView.findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new SubscribePushAdapter(this);
        adapter.setListener(code -> {
            if (code == SubscribePushAdapter.ITEM_CHANGE_CODE) {
                saveTags();
            }
        });
        recyclerView.setAdapter(adapter);
        loadTags();
        return centerView;
    }

    private void loadTags() {
        // The progress dialog is dismissed on both the success and the failure path, so it never
        // outlives the request.
        DefaultProgressDialog progressDialog = new DefaultProgressDialog();
        progressDialog.setMessage(getString(R.string.progress_loading_data));
        showDialogFragment(progressDialog);
        RequestParams params = ConstantApi.withCommonHeaders(this);
        HttpRequest.post(ConstantApi.pushTagsUrl, params, new JsonRequestCallback("推送订阅标签") {
            @Override
            public void handleJson(JSONObject json) {
                dismissCurrentDialog();
                if (ConstantApi.isSuccess(json)) {
                    pushBean = JSON.toJavaObject(json.getJSONObject("data"), SubscribePushBean.class);
                    // Groups are concatenated in server order, so the grid shows every tag in one
                    // run without group headings.
                    List<SubscribePushBean.GroupsBean.TagsBean> tags = new ArrayList<>();
                    for (SubscribePushBean.GroupsBean group : pushBean.getGroups()) {
                        tags.addAll(group.getTags());
                    }
                    adapter.setData(tags);
                } else {
                    // The server's own message is shown when the response is not a success.
                    showToastWithIcon(json.getString("message"), R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                // The base callback's failure handling runs first, then the dialog is dismissed
                // and a toast is shown.
                super.onFailure(statusCode, error);
                dismissCurrentDialog();
                showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
            }
        });
    }

    private void saveTags() {
        // Only a subscribed value of exactly 1 counts as on. For example, group A with tags 3 (1)
        // and 5 (0) plus group B with tag 8 (1) gives [3, 8].
        List<Integer> subTags = new ArrayList<>();
        for (SubscribePushBean.GroupsBean group : pushBean.getGroups()) {
            for (SubscribePushBean.GroupsBean.TagsBean tag : group.getTags()) {
                if (tag.getSubscribed() == 1) {
                    subTags.add(tag.getId());
                }
            }
        }
        RequestParams params = ConstantApi.withCommonHeaders(this);
        // The whole subscribed set is sent each time as one JSON array string, e.g. "[3,8]". With
        // nothing switched on it is "[]".
        params.addFormDataPart("tags", JSON.toJSONString(subTags));
        // No progress dialog is shown here. Each toggle starts its own independent request, and
        // the result is reported only as a toast.
        HttpRequest.post(ConstantApi.subscribePushTagsUrl, params, new JsonRequestCallback("推送订阅提交") {
            @Override
            public void handleJson(JSONObject json) {
                if (ConstantApi.isSuccess(json)) {
                    showToast(getString(R.string.save_success));
                } else {
                    showToastWithIcon(json.getString("message"), R.drawable.ic_toast_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {
                super.onFailure(statusCode, error);
                showToastWithIcon(R.string.network_server_failure, R.drawable.ic_toast_failed);
            }
        });
    }
}
