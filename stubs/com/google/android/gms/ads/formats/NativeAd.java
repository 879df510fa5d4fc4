/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeAd), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

/**
 * A native ad.
 */
public abstract class NativeAd {
    /**
     * An image asset of a native ad.
     */
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
