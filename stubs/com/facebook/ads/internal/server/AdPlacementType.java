/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.server.AdPlacementType), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.server;

public enum AdPlacementType {
    BANNER, INTERSTITIAL, NATIVE, INSTREAM, REWARDED_VIDEO
}
