/*
 * Stand-in for the myTracker SDK (MyTracker), written from the app's callers. There is no tracker
 * server: tracked events and activity starts are only written to the device log.
 */
package com.my.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MyTracker {
    private static final String TAG = "MyTracker";

    private static String sTrackerId;
    private static Context sContext;
    private static MyTrackerParams sParams;
    private static boolean sDebugMode;
    private static boolean sInitialized;

    public static synchronized void createTracker(String trackerId, Context context) {
        sTrackerId = trackerId;
        sContext = context;
        sParams = new MyTrackerParams();
    }

    public static synchronized MyTrackerParams getTrackerParams() {
        return sParams;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static synchronized void initTracker() {
        sInitialized = sTrackerId != null;
    }

    public static void trackEvent(String name, Map<String, String> params) {
        log("event " + name + " " + params);
    }

    public static void trackRegistrationEvent() {
        log("registration");
    }

    public static void onStartActivity(Activity activity) {
        log("start " + activity.getClass().getSimpleName());
    }

    public static void onStopActivity(Activity activity) {
        log("stop " + activity.getClass().getSimpleName());
    }

    private static void log(String message) {
        if (sInitialized && sDebugMode) {
            Log.d(TAG, message);
        }
    }
}
