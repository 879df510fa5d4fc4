/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeAdView), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame that shows a native ad and knows which of its views show which asset.
 */
public abstract class NativeAdView extends FrameLayout {
    private View mHeadlineView;
    private View mBodyView;
    private View mCallToActionView;
    private NativeAd mNativeAd;

    NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        mHeadlineView = view;
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    public void setCallToActionView(View view) {
        mCallToActionView = view;
    }

    /**
     * Only stores the ad; Google's view also registers it for click and impression tracking.
     */
    public void setNativeAd(NativeAd ad) {
        mNativeAd = ad;
    }
}
