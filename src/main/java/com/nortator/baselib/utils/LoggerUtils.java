/*
 * Static wrapper over Logger whose output is switched on and off by one flag set through setDebug.
 */
package com.nortator.baselib.utils;

import android.support.annotation.Nullable;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class LoggerUtils {

    private static boolean debugEnabled;

    public static void setDebug(boolean debug) {
        LoggerUtils.debugEnabled = debug;
        // The adapter reads the static flag on every message, so a later setDebug(false) also
        // silences adapters added earlier. Each call registers one more adapter.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                return LoggerUtils.debugEnabled;
            }
        });
    }

    public static void logDebug(String msg) {
        Logger.d(msg, new Object[0]);
    }

    public static void logInfo(String msg) {
        Logger.i(msg);
    }

    public static void logJson(String json) {
        Logger.json(json);
    }

    public static void logWarning(String msg) {
        Logger.w(msg);
    }

    /**
     * Lets callers skip building log strings when output is off.
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
