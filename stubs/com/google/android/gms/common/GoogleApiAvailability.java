/*
 * Stand-in for Google Play services base (GoogleApiAvailability), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common;

/**
 * Holds only the version constant, while the Play services class also offers getInstance() and
 * isGooglePlayServicesAvailable().
 */
public class GoogleApiAvailability {
    /** Version of the Play services client library; this stand-in is none, so 0. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;
}
