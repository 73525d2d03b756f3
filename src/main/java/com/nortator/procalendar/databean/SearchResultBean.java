/*
 * Wraps search hits in the same JSON-in-a-Parcel scheme as ProjectBoxBean. The whole bean becomes
 * one fastjson string on write and is parsed back on read, so only getter and setter pairs survive
 * the trip. SubjectsBean here keeps just id, title and deadline.
 */
package com.nortator.procalendar.databean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 搜索结果，按 JSON 文本存入 Parcel
 */
public class SearchResultBean implements Parcelable {
    private List<SubjectsBean> subjects;

    public List<SubjectsBean> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<SubjectsBean> subjects) {
        this.subjects = subjects;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<SearchResultBean> CREATOR = new Creator<SearchResultBean>() {
        @Override
        public SearchResultBean createFromParcel(Parcel source) {
            // Must read the single string written above; a null subjects list comes back null.
            return JSON.parseObject(source.readString(), SearchResultBean.class);
        }

        @Override
        public SearchResultBean[] newArray(int size) {
            return new SearchResultBean[size];
        }
    };

    public static class SubjectsBean {
        private String id;
        private String title;
        private String deadline;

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
    }
}
