package com.nortator.procalendar.databean;

/**
 * 推送订阅标签，分组同筛选标签
 */
public class SubscribePushBean extends ProjectFilterTagBean {
}
