/*
 * Stand-in for Flurry Ads (FlurryAdErrorType), written from the app's callers. There is no ad server: fetching
 * a native ad reports a FETCH error to its listener.
 */
package com.flurry.android.ads;

/**
 * What failed: fetching, rendering or a click.
 */
public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
