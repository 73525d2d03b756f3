/*
 * Static gate over PreferenceUtils' back-stage flag, checked before reloading messages.
 */
package com.nortator.procalendar.util;

import com.nortator.baselib.utils.PreferenceUtils;

public class MessageRefreshUtil {

    /**
     * 应用从后台回到前台后需要刷新一次消息，读取后清除标记
     */
    public static boolean needRefresh() {
        return PreferenceUtils.getInstance().consumeAppBackStage();
    }
}
