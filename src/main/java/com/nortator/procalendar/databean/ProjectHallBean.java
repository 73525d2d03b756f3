/*
 * Holds the hall's subject list together with all_notice_count, a single int that reads 0 until
 * set. Each SubjectsBean keeps its own count of joined people next to the list of their entries,
 * and nothing ties that count to the list's size.
 */
package com.nortator.procalendar.databean;

import java.util.List;

/**
 * 课题大厅列表
 */
public class ProjectHallBean {
    private List<SubjectsBean> subjects;
    private int all_notice_count;

    public List<SubjectsBean> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<SubjectsBean> subjects) {
        this.subjects = subjects;
    }

    public int getAll_notice_count() {
        return all_notice_count;
    }

    public void setAll_notice_count(int all_notice_count) {
        this.all_notice_count = all_notice_count;
    }

    /**
     * Separate from ProjectBoxBean.SubjectsBean and SearchResultBean.SubjectsBean despite the
     * shared name; each of these classes carries its own set of fields.
     */
    public static class SubjectsBean {
        private String id;
        private String title;
        private String deadline;
        private String desc;
        private int joined_peoples_count;
        /**
         * Null until set; the getter returns the stored list itself.
         */
        private List<String> joined_peoples;
        /**
         * Kept as a String, unlike the int subject_level in ProjectDetailBean.
         */
        private String subject_level;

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

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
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

        public String getSubject_level() {
            return subject_level;
        }

        public void setSubject_level(String subject_level) {
            this.subject_level = subject_level;
        }
    }
}
