/*
 * Stand-in for Google Play services base (Result), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common.api;

/**
 * The result of a Play services call.
 */
public interface Result {
    Status getStatus();
}
