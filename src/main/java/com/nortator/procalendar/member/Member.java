/*
 * Holds the signed-in user's profile and auth state as public fields; @Keep stops shrinking from
 * removing or renaming them, and MemberManager stores the object as fastjson JSON keyed by field
 * name. setMember copies every field. update copies the profile but leaves token, refresh_token,
 * expire_sec and device_token as they are, so a profile refresh keeps the session. valid treats
 * the user as logged in when id and token are both non-empty.
 */
package com.nortator.procalendar.member;

import android.support.annotation.Keep;
import android.text.TextUtils;

@Keep
public class Member {
    public String id;
    public String username;
    public String nickname;
    public String avatar;
    public String sex;
    public String email;
    public String mobile;
    public String vip;
    public String status;
    public String school_id;
    public String school_name;
    public String titles;
    public String timeline_on;
    public String invite_code;
    public String created;
    public String updated;
    public String wechat_nickname;
    public String qq_nickname;
    public String token;
    public String refresh_token;
    /**
     * Arrives as a relative duration in seconds; MemberManager.saveMember and updateToken turn it
     * into absolute Unix seconds, and isTokenExpiring treats 0 as expired.
     */
    public long expire_sec;
    public String device_token;
    public String security_level;
    public int qq_binded;
    public int confirm_name;
    public int mobile_checked;
    public int is_activated;
    public int email_checked;
    public int wechat_binded;
    public int has_password;

    /**
     * Copies every field, including the credentials and device_token; a null source is ignored and
     * the current values stay.
     */
    public void setMember(Member member) {
        if(member != null) {
            token = member.token;
            refresh_token = member.refresh_token;
            expire_sec = member.expire_sec;

            id = member.id;
            username = member.username;
            nickname = member.nickname;
            avatar = member.avatar;
            sex = member.sex;
            email = member.email;
            mobile = member.mobile;
            vip = member.vip;
            status = member.status;
            school_id = member.school_id;
            school_name = member.school_name;
            titles = member.titles;
            timeline_on = member.timeline_on;
            invite_code = member.invite_code;
            qq_binded = member.qq_binded;
            created = member.created;
            updated = member.updated;
            confirm_name = member.confirm_name;
            mobile_checked = member.mobile_checked;
            is_activated = member.is_activated;
            device_token = member.device_token;
            email_checked = member.email_checked;
            wechat_binded = member.wechat_binded;
            wechat_nickname = member.wechat_nickname;
            has_password = member.has_password;
            security_level = member.security_level;
            qq_nickname = member.qq_nickname;
        }
    }

    /**
     * Used for profile refreshes: credentials and device_token are skipped, so a source without a
     * token cannot wipe the current login. A null source changes nothing.
     */
    public void update(Member member) {
        if(member != null) {
            id = member.id;
            username = member.username;
            nickname = member.nickname;
            avatar = member.avatar;
            sex = member.sex;
            email = member.email;
            mobile = member.mobile;
            vip = member.vip;
            status = member.status;
            school_id = member.school_id;
            school_name = member.school_name;
            titles = member.titles;
            timeline_on = member.timeline_on;
            invite_code = member.invite_code;
            qq_binded = member.qq_binded;
            confirm_name = member.confirm_name;
            mobile_checked = member.mobile_checked;
            is_activated = member.is_activated;
            created = member.created;
            updated = member.updated;
            email_checked = member.email_checked;
            wechat_binded = member.wechat_binded;
            wechat_nickname = member.wechat_nickname;
            has_password = member.has_password;
            security_level = member.security_level;
            qq_nickname = member.qq_nickname;
        }
    }

    /**
     * Expiry is not checked here, so an expired token still counts as valid;
     * MemberManager.isTokenExpiring checks that separately.
     */
    public boolean valid() {
        return !(TextUtils.isEmpty(id) || TextUtils.isEmpty(token));
    }
}
