/*
 * Helpers that need the package manager or the window: opening this app's store page, dimming the
 * window and checking whether either of two packages is installed.
 */
package com.nortator.baselib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;

public class PackageUtils {

    /**
     * 打开应用市场中本应用的页面；没有应用市场时什么也不做
     */
    public static void goToMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed so the call works from a non-activity context, which has no task to start into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置窗口透明度，1 为不透明
     */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        // Setting the attributes back is what makes the window apply the new alpha.
        activity.getWindow().setAttributes(params);
    }

    /**
     * X5 内核由微信或 QQ 共享，两者都未安装时不初始化
     */
    public static boolean shouldInitX5(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : new String[]{"com.tencent.mm", "com.tencent.mobileqq"}) {
            try {
                pm.getPackageInfo(packageName, 0);
                // Returns at the first package found. getPackageInfo throws for a package that
                // isn't installed, which moves on to the next.
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }
}
