package com.app.lifecycle.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelnemex.common.log.Logger;

/**
 * Follows the app's activities while the home screen lives (register in its onCreate, unregister
 * in its onDestroy): counts the started ones and logs when the app goes to the background and
 * comes back.
 */
public class AppLifecycleHelper {
    private static Callbacks callbacks;

    public static synchronized void register(Context context) {
        // A second register is ignored, so the callbacks are never added twice and the count is
        // not doubled.
        if (callbacks != null || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        callbacks = new Callbacks();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(callbacks);
    }

    public static synchronized void unregister(Context context) {
        if (callbacks == null || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
        // Cleared so that a later register makes a fresh instance whose count starts at zero.
        callbacks = null;
    }

    private static class Callbacks implements Application.ActivityLifecycleCallbacks {
        private int startedCount = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            // Logs only when the count goes from 0 to 1. Moving between activities starts the new
            // one before the old one stops, so the count goes 1, 2, 1 and nothing is logged.
            if (startedCount++ == 0) {
                Logger.info("AppLifecycle", "foreground: " + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going below zero when an activity started before
            // register is stopped after it.
            if (startedCount > 0 && --startedCount == 0) {
                Logger.info("AppLifecycle", "background");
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
}
