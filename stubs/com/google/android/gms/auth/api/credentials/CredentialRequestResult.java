/*
 * Stand-in for Google Play services auth (Smart Lock for Passwords, credentials.CredentialRequestResult), written from the app's
 * callers. Play services are missing: every Credentials API call answers API_NOT_CONNECTED
 * ("not available"), and no credential is ever read or stored.
 */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * The answer to a credential request: its status and, on success, the credential.
 */
public final class CredentialRequestResult implements Result {
    private final Status mStatus;
    private final Credential mCredential;

    public CredentialRequestResult(Status status, Credential credential) {
        mStatus = status;
        mCredential = credential;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Credential getCredential() {
        return mCredential;
    }
}
