/*
 * Bundles what a click on a box item reports: the item's id, whether it has messages, and how
 * many. hasMessage and messageNum are set separately, so nothing here keeps them consistent.
 */
package com.nortator.procalendar.databean;

/**
 * 课题盒子中一项的点击数据
 */
public class MessageBean {
    private String proId;
    private boolean hasMessage;
    private int messageNum;

    public String getProId() {
        return proId;
    }

    public void setProId(String proId) {
        this.proId = proId;
    }

    public boolean isHasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
    }

    public int getMessageNum() {
        return messageNum;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }
}
