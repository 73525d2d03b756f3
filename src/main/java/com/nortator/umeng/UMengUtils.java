/*
 * Turns UMConfigure's log output on when debug is true and off otherwise.
 */
package com.nortator.umeng;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计的公共设置
 */
public class UMengUtils {

    public static void init(Context context, boolean debug) {
        UMConfigure.setLogEnabled(debug);
    }
}
