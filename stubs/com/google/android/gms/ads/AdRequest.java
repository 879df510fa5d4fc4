/*
 * Stand-in for Google Mobile Ads (play-services-ads, AdRequest), written from the app's callers; it has
 * no ad server: every load reports "no fill" to its listener.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A request for an ad, with its test devices.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> mTestDevices;

    /**
     * Test devices are kept but sent nowhere, as no request reaches a server.
     */
    private AdRequest(Builder builder) {
        mTestDevices = Collections.unmodifiableSet(new HashSet<String>(builder.mTestDevices));
    }

    public static final class Builder {
        private final Set<String> mTestDevices = new HashSet<String>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
