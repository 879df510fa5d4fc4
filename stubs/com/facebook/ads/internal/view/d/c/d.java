/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.view.d.c.d: the player states), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.view.d.c;

public enum d {
    ERROR, IDLE, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED
}
