/*
 * Stand-in for the myTarget SDK (core.Logger2), written from the callers in the app's
 * com/my/target/core/ui/views/StandardNativeView.java.
 */
package com.my.target.core;

import android.util.Log;

public class Logger2 {
    private static final String TAG = "myTarget";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
