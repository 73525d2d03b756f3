/*
 * Debounces clicks app-wide with one shared timestamp, which rejected calls don't move. Accepted
 * at 0 ms, a call at 150 returns true and one at 250 returns false.
 */
package com.nortator.baselib.utils;

public class DoubleUtils {
    private static final long MIN_INTERVAL_MS = 200;

    private static long lastClickTime;

    /**
     * 多次点击直接只生效一次
     */
    public static boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }
}
