/*
 * Singleton around one private SharedPreferences file that holds app flags, counters and a few
 * values. Most boolean keys come in set/consume pairs: the setter stores true, and the consume
 * method returns the stored value and resets it to false, which makes a one-shot signal. apply
 * updates the in-memory map at once and writes to disk later, so a consume right after a set
 * already sees true.
 */
package com.nortator.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    private static final String PREF_NAME = "preference_cache_pro_calendar";
    /**
     * prefs is null until init runs. getInstance() never calls init, and getInstance(Context)
     * calls it only when it creates the instance, so the first call must pass a Context or init
     * must be called.
     */
    private static PreferenceUtils instance;
    private SharedPreferences prefs;

    public static PreferenceUtils getInstance(Context ctx) {
        if (instance != null) {
            return instance;
        }
        instance = new PreferenceUtils();
        instance.init(ctx);
        return instance;
    }

    public static PreferenceUtils getInstance() {
        if (instance == null) {
            instance = new PreferenceUtils();
        }
        return instance;
    }

    public void init(Context ctx) {
        prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, so the one-shot flags, the tip counter and the stored action all return
     * to their defaults.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }

    /**
     * 设置 首页内容已经改变
     */
    public void setMainPageChanged() {
        prefs.edit().putBoolean("procalendar_mainpage_changed", true).apply();
    }

    public boolean consumeMainPageChanged() {
        // Example: after setMainPageChanged, the first consume returns true and writes false;
        // later calls return false until the setter runs again.
        boolean changed = prefs.getBoolean("procalendar_mainpage_changed", false);
        if (changed) {
            prefs.edit().putBoolean("procalendar_mainpage_changed", false).apply();
        }
        return changed;
    }


    /**
     * 设置 标签标记
     */
    public void setHallTagChanged() {
        prefs.edit().putBoolean("procalendar_hallTag_changed", true).apply();
    }

    public boolean consumeHallTagChanged() {
        boolean changed = prefs.getBoolean("procalendar_hallTag_changed", false);
        if (changed) {
            prefs.edit().putBoolean("procalendar_hallTag_changed", false).apply();
        }
        return changed;
    }


    /**
     * 保存 action，与上次相同时返回 false
     */
    public boolean setDailyLauncherAction(String action) {
        // A missing key reads as a non-null default, so equals cannot throw here. Storing "A"
        // returns true, "A" again returns false, and "B" then returns true.
        String lastAction = prefs.getString("procal_daily_launcher_action", "");
        if (lastAction.equals(action)) {
            return false;
        }
        prefs.edit().putString("procal_daily_launcher_action", action).apply();
        return true;
    }

    public boolean consumeAppBackStage() {
        boolean isAppBackStage = prefs.getBoolean("procal_app_back_stage", false);
        if (isAppBackStage) {
            prefs.edit().putBoolean("procal_app_back_stage", false).apply();
        }
        return isAppBackStage;
    }

    public void setAppBackStage() {
        prefs.edit().putBoolean("procal_app_back_stage", true).apply();
    }

    /**
     * 记录接收箱消息总数values
     */
    public int getBoxTotalMessage() {
        // Returns 0 when nothing has been stored.
        return prefs.getInt("procal_box_total_message", 0);
    }

    public void setBoxTotalMessage(int totalMessage) {
        prefs.edit().putInt("procal_box_total_message", totalMessage).apply();
    }


    public boolean consumeAccountActiveDialogShow() {
        boolean isAccountActiveDialogShow = prefs.getBoolean("procal_accout_activedialogshow", false);
        if (isAccountActiveDialogShow) {
            prefs.edit().putBoolean("procal_accout_activedialogshow", false).apply();
        }
        return isAccountActiveDialogShow;
    }
    public void setAccountActiveDialogShow() {
        prefs.edit().putBoolean("procal_accout_activedialogshow", true).apply();
    }



    public boolean consumeMessageReceiveBox() {
        boolean messageReceiveBox = prefs.getBoolean("procal_MessageReceive_box", false);
        if (messageReceiveBox) {
            prefs.edit().putBoolean("procal_MessageReceive_box", false).apply();
        }
        return messageReceiveBox;

    }

    public void setMessageReceiveBox() {
        prefs.edit().putBoolean("procal_MessageReceive_box", true).apply();
    }

    /**
     * 小提示，前5次调用返回 true
     */
    public boolean shouldShowTipRemind() {
        int count = prefs.getInt("procal_tip_remind_count", 0);
        // Counts calls up to 5. Counts 0 to 4 are raised by one and return true, so the fifth call
        // stores 5 and every later call returns false without writing.
        if (count < 5) {
            prefs.edit().putInt("procal_tip_remind_count", count + 1).apply();
            return true;
        }
        return false;
    }

    /**
     * 邀请码的滑动图片位置
     */
    public void setMineCodeLastPosition(int position) {
        prefs.edit().putInt("procal_mine_code_last_position", position).apply();
    }

    public int getMineCodeLastPosition() {
        return prefs.getInt("procal_mine_code_last_position", 0);
    }


    /**
     * 邀请码个数
     */
    public void setMineInviteCodeNum(int num) {
        prefs.edit().putInt("procal_mine_invite_code_num", num).apply();
    }

    public int getMineInviteCodeNum() {
        return prefs.getInt("procal_mine_invite_code_num", 0);
    }

    public void setEmailVerify(String email) {
        prefs.edit().putString("procalendar_email_verify", email).apply();
    }
    public String getEmailVerify() {
        // Returns null when nothing has been stored, unlike the int getters here, which return 0.
        return prefs.getString("procalendar_email_verify", null);
    }



    public void setAccountSafeEditEmailPwd() {
        prefs.edit().putBoolean("procal_account_safe_editEmailPwd", true).apply();
    }

    public boolean consumeAccountSafeEditEmailPwd() {
        boolean changed = prefs.getBoolean("procal_account_safe_editEmailPwd", false);
        if (changed) {
            prefs.edit().putBoolean("procal_account_safe_editEmailPwd", false).apply();
        }
        return changed;

    }

}
