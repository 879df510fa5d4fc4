/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.util.b.a: click tracking kinds), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.util.b;

public enum a {
    OPEN_LINK
}
