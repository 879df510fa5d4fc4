/*
 * Stand-in for Flurry Ads (FlurryAdNativeAsset), written from the app's callers. There is no ad server: fetching
 * a native ad reports a FETCH error to its listener.
 */
package com.flurry.android.ads;

/**
 * A named asset of a native ad and its value.
 */
public class FlurryAdNativeAsset {
    private final String mName;
    private final String mValue;

    public FlurryAdNativeAsset(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
