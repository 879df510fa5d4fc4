/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.AdSettings), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * Ad settings; a(context) tells whether the device is set up as a test device, which this
 * stand-in never is.
 */
public class AdSettings {
    public static boolean a(Context context) {
        return false;
    }
}
