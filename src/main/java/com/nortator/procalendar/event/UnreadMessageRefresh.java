package com.nortator.procalendar.event;

/**
 * 有消息被读过，需要刷新未读消息数
 */
public class UnreadMessageRefresh {
}
