/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.InterstitialAdActivity), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that shows an interstitial; there is no ad to show, so it closes at once.
 */
public class InterstitialAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
