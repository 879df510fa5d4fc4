/*
 * Stand-in for Google Play services auth (Smart Lock for Passwords, credentials.CredentialRequest), written from the app's
 * callers. Play services are missing: every Credentials API call answers API_NOT_CONNECTED
 * ("not available"), and no credential is ever read or stored.
 */
package com.google.android.gms.auth.api.credentials;

/**
 * A request for saved credentials.
 */
public final class CredentialRequest {
    private final boolean mSupportsPasswordLogin;

    private CredentialRequest(Builder builder) {
        mSupportsPasswordLogin = builder.mSupportsPasswordLogin;
    }

    public static final class Builder {
        private boolean mSupportsPasswordLogin;

        public Builder setSupportsPasswordLogin(boolean supportsPasswordLogin) {
            mSupportsPasswordLogin = supportsPasswordLogin;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(this);
        }
    }
}
