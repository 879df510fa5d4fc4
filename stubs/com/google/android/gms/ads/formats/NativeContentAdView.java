/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeContentAdView), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame that shows a content ad; its logo view shows the advertiser's logo.
 */
public final class NativeContentAdView extends NativeAdView {
    private View mLogoView;

    public NativeContentAdView(Context context) {
        this(context, null);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeContentAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLogoView(View view) {
        mLogoView = view;
    }
}
