/*
 * Carries one event's two values. Both are set once in the constructor and read through getters,
 * and there are no setters, so an instance never changes.
 */
package com.nortator.procalendar.event;

/**
 * 资讯被阅读：news 为资讯的 JSON 文本，index 为它在资讯列表中的位置
 */
public class BannerNewsChanged {
    private String news;
    private int index;

    public BannerNewsChanged(String news, int index) {
        this.news = news;
        this.index = index;
    }

    public String getNews() {
        return news;
    }

    public int getIndex() {
        return index;
    }
}
