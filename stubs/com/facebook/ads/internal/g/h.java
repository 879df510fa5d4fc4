/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.g.h: request priorities), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.g;

public enum h {
    IMMEDIATE
}
