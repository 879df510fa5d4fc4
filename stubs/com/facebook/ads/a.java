/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.a: an ad), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

/**
 * An ad that its listener hears about.
 */
public interface a {
}
