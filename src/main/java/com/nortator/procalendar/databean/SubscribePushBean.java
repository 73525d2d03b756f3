package com.nortator.procalendar.databean;

import java.util.List;

/**
 * 推送订阅标签，分组同筛选标签
 */
public class SubscribePushBean {
    private List<GroupsBean> groups;

    public List<GroupsBean> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupsBean> groups) {
        this.groups = groups;
    }

    public static class GroupsBean {
        private List<TagsBean> tags;

        public List<TagsBean> getTags() {
            return tags;
        }

        public void setTags(List<TagsBean> tags) {
            this.tags = tags;
        }

        public static class TagsBean {
            private int id;
            private String name;
            private int subscribed;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getSubscribed() {
                return subscribed;
            }

            public void setSubscribed(int subscribed) {
                this.subscribed = subscribed;
            }
        }
    }
}
