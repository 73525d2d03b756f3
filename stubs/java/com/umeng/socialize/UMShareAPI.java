// Stand-in for com.umeng.socialize.UMShareAPI (Umeng share): no client app is installed unless a test marks one.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UMShareAPI {
    /** Umeng's common SDK looks this field up by name to tell a share SDK it supports; its value is not read. */
    static boolean isZyb;
    static final String NOT_INSTALLED = "没有安装应用";
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static final Set<SHARE_MEDIA> installed = EnumSet.noneOf(SHARE_MEDIA.class);
    private static final Map<SHARE_MEDIA, Map<String, String>> profiles = new EnumMap<>(SHARE_MEDIA.class);

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Test hook: marks the platform's client app installed or not. */
    public static void setInstalledForTest(SHARE_MEDIA platform, boolean isInstalled) {
        if (isInstalled) {
            installed.add(platform);
        } else {
            installed.remove(platform);
        }
    }

    /** Test hook: the profile sign-in returns for an installed platform. */
    public static void setProfileForTest(SHARE_MEDIA platform, Map<String, String> profile) {
        profiles.put(platform, profile);
    }

    static boolean isInstalled(SHARE_MEDIA platform) {
        return platform != null && installed.contains(platform);
    }

    /**
     * Only setInstalledForTest decides this and the activity is ignored; Umeng's SDK looks on the
     * device for the platform's client.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return isInstalled(platform);
    }

    /** Signs in and hands the profile to the listener on the main thread, or an error when the client is missing. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!isInstalled(platform)) {
                    listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(NOT_INSTALLED));
                    return;
                }
                listener.onStart(platform);
                Map<String, String> profile = profiles.get(platform);
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE,
                        profile == null ? new HashMap<String, String>() : new HashMap<>(profile));
            }
        });
    }

    /** Nothing is kept between sign-ins, so only the listener, if any, is told. */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<String, String>());
                }
            });
        }
    }

    /**
     * Empty here; in Umeng's SDK this passes the client app's result on so a pending share or
     * sign-in can finish.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
