/*
 * Holds the box's subject list and makes it Parcelable by packing the whole bean into one fastjson
 * string. writeToParcel serializes through the getters and CREATOR parses the string back through
 * the setters, so only fields with a getter and setter pair survive the trip. The nested
 * SubjectsBean and AlarmBean follow the same rule and rely on their implicit no-argument
 * constructors. A null subjects list is left out of the text and comes back null.
 */
package com.nortator.procalendar.databean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 我的课题盒子，按 JSON 文本存入 Parcel
 */
public class ProjectBoxBean implements Parcelable {
    private List<SubjectsBean> subjects;

    public List<SubjectsBean> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<SubjectsBean> subjects) {
        this.subjects = subjects;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, since the parcel holds only a string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are ignored; every write is the same full JSON string.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<ProjectBoxBean> CREATOR = new Creator<ProjectBoxBean>() {
        @Override
        public ProjectBoxBean createFromParcel(Parcel source) {
            // Reads exactly the one string that writeToParcel wrote, so the two methods must
            // change together.
            return JSON.parseObject(source.readString(), ProjectBoxBean.class);
        }

        @Override
        public ProjectBoxBean[] newArray(int size) {
            // Allocates an array of nulls for the framework to fill.
            return new ProjectBoxBean[size];
        }
    };

    public static class SubjectsBean {
        private String id;
        private String title;
        /**
         * deadline, public_time and the alarm times are kept as text and are not parsed here.
         */
        private String deadline;
        private int notice_num;
        /**
         * A bare int with no constants defined here; it reads 0 until set.
         */
        private int now_status;
        private String public_time;
        private String public_location;
        private String desc;
        /**
         * Null until set; the getter returns the stored list itself.
         */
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

        public int getNotice_num() {
            return notice_num;
        }

        public void setNotice_num(int notice_num) {
            this.notice_num = notice_num;
        }

        public int getNow_status() {
            return now_status;
        }

        public void setNow_status(int now_status) {
            this.now_status = now_status;
        }

        public String getPublic_time() {
            return public_time;
        }

        public void setPublic_time(String public_time) {
            this.public_time = public_time;
        }

        public String getPublic_location() {
            return public_location;
        }

        public void setPublic_location(String public_location) {
            this.public_location = public_location;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public List<AlarmBean> getAlarm() {
            return alarm;
        }

        public void setAlarm(List<AlarmBean> alarm) {
            this.alarm = alarm;
        }

        public static class AlarmBean {
            private String alarm_time;

            public String getAlarm_time() {
                return alarm_time;
            }

            public void setAlarm_time(String alarm_time) {
                this.alarm_time = alarm_time;
            }
        }
    }
}
