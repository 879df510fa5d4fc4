/*
 * Stand-in for Google Mobile Ads (play-services-ads, doubleclick.PublisherAdRequest), written from the app's callers; it has
 * no ad server: every load reports "no fill" to its listener.
 */
package com.google.android.gms.ads.doubleclick;

/**
 * A request for an ad of an ad manager unit.
 */
public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
