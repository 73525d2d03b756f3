/*
 * Carries the hall header's content in two lists, banner entries and posts, each nested as its own
 * bean. Every field starts null and changes only through its setter, so a list that was never set
 * reads as null rather than empty. The getters hand back the stored list itself, so changes made
 * through that list show up in the bean.
 */
package com.nortator.procalendar.databean;

import java.util.List;

/**
 * 大厅顶部的轮播图和资讯
 */
public class HallBannerBean {
    private List<BannerBean> banner;
    private List<PostBean> post;

    public List<BannerBean> getBanner() {
        return banner;
    }

    public void setBanner(List<BannerBean> banner) {
        this.banner = banner;
    }

    public List<PostBean> getPost() {
        return post;
    }

    public void setPost(List<PostBean> post) {
        this.post = post;
    }

    /**
     * One carousel entry: an image address and the address it opens.
     */
    public static class BannerBean {
        private String banner_img;
        private String banner_url;

        public String getBanner_img() {
            return banner_img;
        }

        public void setBanner_img(String banner_img) {
            this.banner_img = banner_img;
        }

        public String getBanner_url() {
            return banner_url;
        }

        public void setBanner_url(String banner_url) {
            this.banner_url = banner_url;
        }
    }

    /**
     * One post entry. The poster's avatar and nickname sit directly on it, while the author's
     * title and institution live in the nested AuthorBean.
     */
    public static class PostBean {
        private String title;
        private String desc;
        private String thumbnail_url;
        private String avatar;
        private String nickname;
        /**
         * Held as text, not as a number, so it must be parsed before any arithmetic.
         */
        private String read_count;
        private String url;
        /**
         * Can be null even when avatar and nickname are set, since those are stored on the post
         * itself.
         */
        private AuthorBean author;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getThumbnail_url() {
            return thumbnail_url;
        }

        public void setThumbnail_url(String thumbnail_url) {
            this.thumbnail_url = thumbnail_url;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getRead_count() {
            return read_count;
        }

        public void setRead_count(String read_count) {
            this.read_count = read_count;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public AuthorBean getAuthor() {
            return author;
        }

        public void setAuthor(AuthorBean author) {
            this.author = author;
        }
    }

    /**
     * Holds only title and institution; the name and picture are on PostBean.
     */
    public static class AuthorBean {
        private String title;
        private String institution;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getInstitution() {
            return institution;
        }

        public void setInstitution(String institution) {
            this.institution = institution;
        }
    }
}
