/*
 * Stand-in for Google Mobile Ads (play-services-ads, AdActivity), written from the app's callers; it has
 * no ad server: every load reports "no fill" to its listener.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that shows a full-screen ad; there is no ad to show, so it closes at once.
 */
public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Google's AdActivity hosts the ad's content instead of finishing.
        finish();
    }
}
