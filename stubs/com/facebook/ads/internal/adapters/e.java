/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.adapters.e: the ad network names), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.adapters;

/**
 * The ad networks an adapter can serve; this stand-in has none. a(name) finds one by name, or null.
 */
public enum e {
    ;

    public static e a(String name) {
        for (e value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
