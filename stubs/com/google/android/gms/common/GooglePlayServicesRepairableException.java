/*
 * Stand-in for Google Play services base (GooglePlayServicesRepairableException), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common;

import android.content.Intent;

/**
 * Extends Exception directly and offers no getter for the status code or the intent, whereas the
 * Play services class extends UserRecoverableException and has getConnectionStatusCode() and
 * getIntent().
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int mConnectionStatusCode;
    private final Intent mIntent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message, Intent intent) {
        super(message);
        mConnectionStatusCode = connectionStatusCode;
        mIntent = intent;
    }
}
