/*
 * Process-wide holder of the current Member, mirrored to SharedPreferences as one JSON string
 * under a single key. init must run before getInstance. The constructor reloads the saved member
 * so it survives restarts. Every mutator changes the in-memory Member and then writes the whole
 * object back with apply(), which stores asynchronously. saveMember and updateToken turn a
 * relative expiry into absolute seconds for isTokenExpiring, and checkLogin uses valid() to prompt
 * and log out.
 */
package com.nortator.procalendar.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nortator.baselib.activity.BaseActivity;
import com.nortator.procalendar.R;
import com.nortator.procalendar.activity.BaseMenuActivity;
import com.nortator.umeng.UmengDeviceUtil;

public class MemberManager {
    private static MemberManager instance;
    private SharedPreferences preferences;
    private Member member;

    /**
     * Throws IllegalArgumentException until init has run.
     */
    public static MemberManager getInstance() {
        if(instance == null) {
            throw new IllegalArgumentException("manager never be initialized");
        }

        return instance;
    }

    /**
     * Calling init again replaces the instance and rereads the stored member.
     */
    public static void init(Context context) {
        instance = new MemberManager(context);
    }

    private MemberManager(Context context) {
        preferences = context.getSharedPreferences("academe_member", Context.MODE_PRIVATE);
        member = new Member();
        String json = preferences.getString("academe_member_data", null);
        if (!TextUtils.isEmpty(json)) {
            // Parses into a fresh object and copies it in; if parsing yields null, setMember
            // ignores it and the member stays empty.
            member.setMember(JSON.parseObject(json, Member.class));
        }
    }

    public Member getMember() {
        return member;
    }

    public String getNickname() {
        return member.nickname;
    }

    public String getId() {
        return member.id;
    }

    public String getToken() {
        return member.token;
    }

    public void updateMember(Member mem) {
        if(mem != null) {
            member.update(mem);
            preferences.edit().putString("academe_member_data", JSON.toJSONString(member)).apply();
        }
    }

    /**
     * Starts from an empty Member, so a null argument saves an empty, logged-out state. The
     * argument itself is modified: it gets the push device token and an absolute expiry, e.g.
     * expire_sec 7200 at clock 1,000,000 s becomes 1,007,200.
     */
    public void saveMember(Member mem) {
        member = new Member();

        if(mem != null) {
            // 保存推送的deviceToken
            mem.device_token = UmengDeviceUtil.getInstance().getDeviceToken();

            // 设置成绝对的超时时间
            mem.expire_sec += System.currentTimeMillis() / 1000;

            // 复制其他数据
            member.setMember(mem);
        }

        preferences.edit().putString("academe_member_data", JSON.toJSONString(member)).apply();
    }

    /**
     * Expects keys refresh_token, token and expire (relative seconds); a missing expire reads as
     * 0, making expire_sec equal to now, so the token counts as expiring at once.
     */
    public void updateToken(JSONObject object) {
        member.refresh_token = object.getString("refresh_token");
        member.token = object.getString("token");
        member.expire_sec = System.currentTimeMillis() / 1000 + object.getLongValue("expire");

        preferences.edit().putString("academe_member_data", JSON.toJSONString(member)).apply();
    }

    public void updateDeviceToken() {
        member.device_token = UmengDeviceUtil.getInstance().getDeviceToken();
        preferences.edit().putString("academe_member_data", JSON.toJSONString(member)).apply();
    }

    public void clearMember() {
        member = new Member();
        preferences.edit().putString("academe_member_data", JSON.toJSONString(member)).apply();
    }

    public boolean isDeviceTokenEmpty() {
        return TextUtils.isEmpty(member.device_token);
    }

    /**
     * A 0 expiry means it was never set. Otherwise the token is expiring when under two hours
     * remain: now 1,000,000 gives a deadline of 1,007,200, so expiry 1,005,000 returns true.
     */
    public boolean isTokenExpiring() {
        if (member.expire_sec == 0) {
            return true;
        }

        long deadline = System.currentTimeMillis() / 1000 + 7200;
        return member.expire_sec < deadline;
    }

    public boolean isValid() {
        return member.valid();
    }

    /**
     * Returns false for a null activity. When the member is not valid, it shows a dialog for a
     * known source or a toast otherwise, calls logout, then returns valid() read again.
     */
    public boolean checkLogin(BaseMenuActivity activity, String from) {
        if (activity == null) {
            return false;
        }

        if (!member.valid()) {
            // 显示对话框提示登录
            if(!showLoginHint(activity, from)) {
                activity.showToast(activity.getResources().getString(R.string.please_login_first));
            }

            activity.logout();
        }

        return member.valid();
    }

    /**
     * Maps the source string to dialog text; -1 marks an unknown source and returns false so the
     * caller shows a toast instead.
     */
    private boolean showLoginHint(BaseMenuActivity activity, String from) {
        int resId = -1;
        if("enter_mine".equals(from)) {
            resId = R.string.dialog_enter_mine_login;
        } else if("enter_mine_box".equals(from)) {
            resId = R.string.dialog_enter_mine_box_login;
        } else if("join_project".equals(from)) {
            resId = R.string.dialog_join_project_login;
        } else if("filter_project".equals(from)) {
            resId = R.string.dialog_filter_project_login;
        } else if("vote_news".equals(from)) {
            resId = R.string.dialog_vote_news_login;
        }

        if(resId != -1) {
            activity.showLoginDialog(resId);
            return true;
        }

        return false;
    }
}
