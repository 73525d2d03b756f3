/*
 * Holds one record of an invitation code's use: the code, a ready-made end-time description, and
 * the user who used it, nested as ActiveUserBean. Fields start null and change only through the
 * setters.
 */
package com.nortator.procalendar.databean;

/**
 * 邀请码使用记录
 */
public class CodeRecordBean {
    private String code;
    private String end_time_des;
    /**
     * Null until set, so callers reading the nickname or avatar must check it first.
     */
    private ActiveUserBean activeUser;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEnd_time_des() {
        return end_time_des;
    }

    public void setEnd_time_des(String end_time_des) {
        this.end_time_des = end_time_des;
    }

    public ActiveUserBean getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(ActiveUserBean activeUser) {
        this.activeUser = activeUser;
    }

    public static class ActiveUserBean {
        private String nickname;
        private String avatar;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
