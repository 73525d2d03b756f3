/*
 * Keeps one shared, ordered list of live activities. addActivity appends, removeActivity deletes
 * by equality and getTopActivity reads the last entry. The instance is made lazily on the first
 * getInstance call.
 */
package com.nortator.baselib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities that are created and not yet destroyed, oldest first; BaseActivity adds and removes
 * itself.
 */
public class ActivityStack {
    private static ActivityStack instance;
    private List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The live list, so callers may remove entries through its iterator.
     */
    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * Returns the most recently added activity, or null when none is alive; that activity is not
     * necessarily the one in front.
     */
    public Activity getTopActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }
}
