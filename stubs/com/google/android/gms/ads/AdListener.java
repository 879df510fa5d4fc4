/*
 * Stand-in for Google Mobile Ads (play-services-ads, AdListener), written from the app's callers; it has
 * no ad server: every load reports "no fill" to its listener.
 */
package com.google.android.gms.ads;

/**
 * Listener of an ad's events; every method does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
