/*
 * Wraps the private umeng_device SharedPreferences file in a singleton: three string keys, each
 * with a getter that returns an empty string when unset and a setter that writes with apply, so
 * getters see a new value at once while the disk write happens in the background.
 */
package com.nortator.umeng;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存推送的 deviceToken、合并账号后重新登录用的微信登录数据、已提示过提交公示链接的课题 id
 */
public class UmengDeviceUtil {
    private static UmengDeviceUtil instance;
    private SharedPreferences preferences;

    /**
     * 第一次调用时创建，之后的 context 被忽略
     */
    public static synchronized UmengDeviceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new UmengDeviceUtil();
            // The application context is kept so that the singleton never holds on to an activity.
            instance.preferences = context.getApplicationContext().getSharedPreferences("umeng_device", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * 需要先调用过 getInstance(Context)
     */
    public static UmengDeviceUtil getInstance() {
        // Returns null before that first call.
        return instance;
    }

    public String getDeviceToken() {
        return preferences.getString("device_token", "");
    }

    public void setDeviceToken(String deviceToken) {
        preferences.edit().putString("device_token", deviceToken).apply();
    }

    /**
     * 微信登录返回的用户数据（JSON 文本）
     */
    public String getWechatLoginUserInfo() {
        return preferences.getString("wechat_login_user_info", "");
    }

    public void setWechatLoginUserInfo(String userInfoJson) {
        preferences.edit().putString("wechat_login_user_info", userInfoJson).apply();
    }

    /**
     * 以 "-" 连接的课题 id
     */
    public String getShowedLinkIds() {
        // Ids 12 and 34 read back as "12-34".
        return preferences.getString("showed_link_ids", "");
    }

    public void setShowedLinkIds(String showedLinkIds) {
        preferences.edit().putString("showed_link_ids", showedLinkIds).apply();
    }
}
