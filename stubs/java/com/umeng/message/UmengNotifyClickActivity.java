// Stand-in for com.umeng.message.UmengNotifyClickActivity (Umeng push): activity opened from a system push, hands on its message.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getStringExtra("body") != null) {
            onMessage(getIntent());
        }
    }

    /** The intent's "body" extra holds the message JSON text. */
    public void onMessage(Intent intent) {
    }
}
