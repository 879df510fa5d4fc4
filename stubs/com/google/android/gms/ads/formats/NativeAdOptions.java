/*
 * Stand-in for Google Mobile Ads (play-services-ads, formats.NativeAdOptions), written from the app's callers; it has
 * no ad server, so no native ad is ever delivered.
 */
package com.google.android.gms.ads.formats;

/**
 * Options of native ad requests.
 */
public final class NativeAdOptions {
    /**
     * Kept but read by nothing, since no native ad is ever loaded.
     */
    private final boolean mReturnUrlsForImageAssets;

    private NativeAdOptions(Builder builder) {
        mReturnUrlsForImageAssets = builder.mReturnUrlsForImageAssets;
    }

    public static final class Builder {
        private boolean mReturnUrlsForImageAssets;

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            mReturnUrlsForImageAssets = returnUrls;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
