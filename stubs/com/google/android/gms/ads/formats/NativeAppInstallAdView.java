/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeAppInstallAdView), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame that shows an app ad; its icon view shows the app's icon.
 */
public final class NativeAppInstallAdView extends NativeAdView {
    private View mIconView;

    public NativeAppInstallAdView(Context context) {
        this(context, null);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconView(View view) {
        mIconView = view;
    }
}
