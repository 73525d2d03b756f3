/*
 * Holds everything shown for one subject's detail: text fields, publisher and author info, several
 * int status flags, the people who joined and a list of alarms. Every field starts at null or 0
 * and changes only through its setter. Nothing here checks a field or relates one field to
 * another. The list getters return the stored list itself rather than a copy.
 */
package com.nortator.procalendar.databean;

import java.util.List;

/**
 * 课题详情
 */
public class ProjectDetailBean {
    private String id;
    private String title;
    private String deadline;
    private String detail;
    private String publisher_avatar;
    private String publisher_nickname;
    /**
     * An int here, while ProjectHallBean.SubjectsBean holds subject_level as a String, so values
     * moving between the two need converting.
     */
    private int subject_level;
    private String author_id;
    private String author_avatar;
    private String author_nickname;
    /**
     * now_status, subject_status and is_joined are plain ints with no constants or checks here.
     * Each reads 0 until set, so a 0 cannot tell an unset value from a real one.
     */
    private int now_status;
    private int subject_status;
    private int is_joined;
    private String public_location;
    /**
     * Stored on its own, so it need not equal the size of the alarm list.
     */
    private int alarm_num;
    /**
     * Also stored apart from joined_peoples; that list can hold a different number of entries than
     * this count, or be null.
     */
    private int joined_peoples_count;
    private List<String> joined_peoples;
    private List<AlarmBean> alarm;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPublisher_avatar() {
        return publisher_avatar;
    }

    public void setPublisher_avatar(String publisher_avatar) {
        this.publisher_avatar = publisher_avatar;
    }

    public String getPublisher_nickname() {
        return publisher_nickname;
    }

    public void setPublisher_nickname(String publisher_nickname) {
        this.publisher_nickname = publisher_nickname;
    }

    public int getSubject_level() {
        return subject_level;
    }

    public void setSubject_level(int subject_level) {
        this.subject_level = subject_level;
    }

    public String getAuthor_id() {
        return author_id;
    }

    public void setAuthor_id(String author_id) {
        this.author_id = author_id;
    }

    public String getAuthor_avatar() {
        return author_avatar;
    }

    public void setAuthor_avatar(String author_avatar) {
        this.author_avatar = author_avatar;
    }

    public String getAuthor_nickname() {
        return author_nickname;
    }

    public void setAuthor_nickname(String author_nickname) {
        this.author_nickname = author_nickname;
    }

    public int getNow_status() {
        return now_status;
    }

    public void setNow_status(int now_status) {
        this.now_status = now_status;
    }

    public int getSubject_status() {
        return subject_status;
    }

    public void setSubject_status(int subject_status) {
        this.subject_status = subject_status;
    }

    public int getIs_joined() {
        return is_joined;
    }

    public void setIs_joined(int is_joined) {
        this.is_joined = is_joined;
    }

    public String getPublic_location() {
        return public_location;
    }

    public void setPublic_location(String public_location) {
        this.public_location = public_location;
    }

    public int getAlarm_num() {
        return alarm_num;
    }

    public void setAlarm_num(int alarm_num) {
        this.alarm_num = alarm_num;
    }

    public int getJoined_peoples_count() {
        return joined_peoples_count;
    }

    public void setJoined_peoples_count(int joined_peoples_count) {
        this.joined_peoples_count = joined_peoples_count;
    }

    public List<String> getJoined_peoples() {
        return joined_peoples;
    }

    public void setJoined_peoples(List<String> joined_peoples) {
        this.joined_peoples = joined_peoples;
    }

    public List<AlarmBean> getAlarm() {
        return alarm;
    }

    public void setAlarm(List<AlarmBean> alarm) {
        this.alarm = alarm;
    }

    /**
     * One alarm of the subject, separate from ProjectBoxBean's AlarmBean. Besides the time, it has
     * an id, a title and an is_subscribed int that reads 0 until set.
     */
    public static class AlarmBean {
        private String id;
        private String alarm_time;
        private String alarm_title;
        private int is_subscribed;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAlarm_time() {
            return alarm_time;
        }

        public void setAlarm_time(String alarm_time) {
            this.alarm_time = alarm_time;
        }

        public String getAlarm_title() {
            return alarm_title;
        }

        public void setAlarm_title(String alarm_title) {
            this.alarm_title = alarm_title;
        }

        public int getIs_subscribed() {
            return is_subscribed;
        }

        public void setIs_subscribed(int is_subscribed) {
            this.is_subscribed = is_subscribed;
        }
    }
}
