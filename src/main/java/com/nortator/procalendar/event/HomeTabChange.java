/*
 * Carries, as a plain mutable bean, the tab index the home page is to switch to.
 */
package com.nortator.procalendar.event;

/**
 * 切换首页的标签页
 */
public class HomeTabChange {
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
