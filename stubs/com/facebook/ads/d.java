/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.d: the ad listener), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

/**
 * Listener of an ad: errors, loads, clicks and logged impressions (a).
 */
public interface d {
    void onError(a ad, c error);

    void onAdLoaded(a ad);

    void onAdClicked(a ad);

    void a(a ad);
}
