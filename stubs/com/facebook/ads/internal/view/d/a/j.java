/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.view.d.a.j: a player event), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.view.d.a;

/**
 * Event: the player paused.
 */
public class j {
}
