/*
 * init registers a single monitor with the application. It counts activities started minus stopped
 * and calls the listener when the count rises to 1 or falls to 0. getInstance returns null before
 * init, and a second init does nothing, so the callbacks are never registered twice.
 */
package com.nortator.procalendar;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 根据已启动的 Activity 个数判断应用在前台还是后台
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static AppStateMonitor instance;
    private int startedCount;
    private StateListener listener;

    public interface StateListener {
        void onForeground();

        void onBackground();
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new AppStateMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static AppStateMonitor getInstance() {
        return instance;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the first start from zero counts. Moving between activities, where one starts
        // before the other stops, keeps the count above 0.
        if (startedCount == 1 && listener != null) {
            listener.onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0 && listener != null) {
            listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
