/*
 * A plain mutable bean holding one boolean, set with setLogin and read back with isLogin.
 */
package com.nortator.procalendar.event;

/**
 * 用户登录状态改变，login 为 true 表示登录，false 表示退出
 */
public class UserStateChangeEvent {
    private boolean login;

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
