/*
 * Stand-in for Google Play services base (ConnectionResult), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common;

/**
 * The result of a connection to Play services: an error code, SUCCESS when connected.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
