/*
 * Static hooks that hand each activity's start and stop to the analytics logger found for that
 * activity.
 */
package ru.pelraro.util;

import android.app.Activity;

import unnamed.AnalyticsLoggerProvider;

/**
 * Tells the app's analytics logger when an activity becomes visible and when it stops.
 */
public class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void onActivityStart(Activity activity) {
        // The init here is matched by release in onActivityStop.
        AnalyticsLoggerProvider.getAnalyticsLogger(activity).init(activity);
    }

    public static void onActivityStop(Activity activity) {
        AnalyticsLoggerProvider.getAnalyticsLogger(activity).release(activity);
    }
}
