/*
 * Wraps a login response that carries token, expiry and refresh token beside the user. getUser
 * copies those three onto the user in place before returning it, so callers get one Member with
 * its credentials. A null user returns null and the credentials are dropped.
 */
package com.nortator.procalendar.member;

import android.support.annotation.Keep;

@Keep
public class MemberIn {
    private String token;
    private long expire_sec;
    private String refresh_token;
    private Member user;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpire_sec() {
        return expire_sec;
    }

    public void setExpire_sec(long expire_sec) {
        this.expire_sec = expire_sec;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setUser(Member user) {
        this.user = user;
    }

    public Member getUser() {
        if(user != null) {
            user.token = token;
            user.expire_sec = expire_sec;
            user.refresh_token = refresh_token;
        }

        return user;
    }
}
