/*
 * Holds the user's own invitation code with its expiry stored twice: as a long in end_time, which
 * is 0 until set, and as a ready-made description in end_time_des.
 */
package com.nortator.procalendar.databean;

/**
 * 我的邀请码
 */
public class MyCodeBean {
    private String code;
    private long end_time;
    private String end_time_des;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public String getEnd_time_des() {
        return end_time_des;
    }

    public void setEnd_time_des(String end_time_des) {
        this.end_time_des = end_time_des;
    }
}
