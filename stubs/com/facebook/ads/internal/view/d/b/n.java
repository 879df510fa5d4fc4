/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.view.d.b.n: the base of player controls), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.view.d.b;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.m;

/**
 * A control laid over a video player; a_(player) attaches it to the player.
 */
public abstract class n extends RelativeLayout {
    private m mPlayer;

    public n(Context context) {
        super(context);
    }

    protected void a_(m player) {
        mPlayer = player;
    }
}
