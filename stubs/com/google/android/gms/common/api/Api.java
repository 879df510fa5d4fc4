/*
 * Stand-in for Google Play services base (Api), written from the app's callers. This device has no
 * Play services: connections fail with SERVICE_MISSING and calls answer "not available".
 */
package com.google.android.gms.common.api;

/**
 * A Play services API that a client can be built with.
 */
public final class Api {
    private final String mName;

    /**
     * Takes only a name, while the Play services Api is generic over its options and is also built
     * with a client builder and a client key.
     */
    public Api(String name) {
        mName = name;
    }
}
