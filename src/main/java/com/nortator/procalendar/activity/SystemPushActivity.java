/*
 * Opens the project named by a tapped push notification. The push SDK's base activity hands the
 * notification intent to onMessage, which forwards the intent's "body" extra to a Handler. The
 * Handler parses that text as JSON, takes body.text as the project id, starts
 * ProjectDetailShareActivity with it and finishes, so this screen only ever shows the splash
 * layout in between.
 */
package com.nortator.procalendar.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.procalendar.R;
import com.umeng.message.UmengNotifyClickActivity;

/**
 * 点击系统推送后打开的Activity
 */

public class SystemPushActivity extends UmengNotifyClickActivity{
    private static String TAG = "com.nortator.procalendar.activity.SystemPushActivity";
    @SuppressLint("HandlerLeak")
    private Handler pushHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = String.valueOf(msg.obj);
            JSONObject jsonObject = JSON.parseObject(content);
            // 唯一标识符
            String projectId = jsonObject.getJSONObject("body").getString("text");
            // 打开详情的这个项目
            Intent intent = new Intent(SystemPushActivity.this, ProjectDetailShareActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("project_id", projectId);
            startActivity(intent);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String text = intent.getStringExtra("body");
        Message message = Message.obtain();
        message.obj = text;
        // The Handler was built with no Looper argument while this activity was being constructed,
        // so it runs the JSON parsing and the activity start on that same thread's queue.
        pushHandler.sendMessage(message);
    }
}
