/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.j.a: extra impression data), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.j;

import java.util.Map;

/**
 * Adds its data to the parameters of a logged impression.
 */
public interface a {
    void a(Map<String, String> params);
}
