/*
 * Stand-in for Flurry Ads (FlurryAdTargeting), written from the app's callers. There is no ad server: fetching
 * a native ad reports a FETCH error to its listener.
 */
package com.flurry.android.ads;

/**
 * Targeting of an ad request.
 */
public class FlurryAdTargeting {
    private boolean mEnableTestAds;

    public void setEnableTestAds(boolean enableTestAds) {
        mEnableTestAds = enableTestAds;
    }
}
