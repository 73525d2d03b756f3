/*
 * Hosts one MyProjectBoxFragment under a fixed tag and reacts when a page started with
 * ProjectBoxFragment.REQUEST_DETAIL returns.
 */
package com.nortator.procalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.baselib.utils.CacheUtils;
import com.nortator.procalendar.R;
import com.nortator.procalendar.fragment.MyProjectBoxFragment;
import com.nortator.procalendar.fragment.ProjectBoxFragment;

/**
 * 项目盒子页面(从课题详情的盒子按钮进入)
 */
public class MyProjectBoxActivity extends BaseToolBarActivity {

    private static final String FRAGMENT_BOX_TAG = "fragment_box";

    private MyProjectBoxFragment boxFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.project_box_title);
        // After recreation the fragment manager restores the fragment under its tag, so reusing it
        // avoids stacking a second copy.
        boxFragment = (MyProjectBoxFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BOX_TAG);
        if (boxFragment == null) {
            boxFragment = new MyProjectBoxFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.base_frame, boxFragment, FRAGMENT_BOX_TAG).commit();
        }
    }

    @Override
    public View createCenterView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.activity_my_project_box, parent, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从详情返回后重新加载, 以更新消息角标和加入状态
        if (requestCode == ProjectBoxFragment.REQUEST_DETAIL) {
            CacheUtils.deleteRecursive(this, null);
            // boxFragment is set in onCreate on every path, so it is not null here.
            boxFragment.showEmpty(false);
        }
    }
}
