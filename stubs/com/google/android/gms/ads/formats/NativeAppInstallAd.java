/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeAppInstallAd), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * A native ad for an app.
 */
public abstract class NativeAppInstallAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getPrice();

    public abstract Double getStarRating();

    public abstract CharSequence getStore();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
