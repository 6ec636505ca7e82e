/*
 * Keeps one process-wide list of activities in the order they were added, reached through
 * getInstance, with the last element treated as the top. Entries change only through addActivity
 * and removeActivity, and add does not check for duplicates.
 */
package com.app.activity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {

    private List<Activity> activities = new LinkedList<>();

    private static final class ActivityStackHolder {
        public static final ActivityStack instance = new ActivityStack();
    }

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return ActivityStackHolder.instance;
    }

    public List<Activity> getActivities() {
        // Hands out the live list itself, so changes made through it also affect getTopActivity.
        return activities;
    }

    /**
     * 获取当前运行的最顶端的activity
     */
    public Activity getTopActivity() {
        if (activities.size() > 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    /**
     * 向这个栈中添加activity
     */
    public boolean addActivity(Activity activity) {
        return activities.add(activity);
    }

    /**
     * 移除这个栈中的activity
     */
    public boolean removeActivity(Activity activity) {
        return activities.remove(activity);
    }

}
