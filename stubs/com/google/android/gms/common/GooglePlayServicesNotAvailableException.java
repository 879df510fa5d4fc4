/*
 * Stand-in for Google Play services base (GooglePlayServicesNotAvailableException), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
