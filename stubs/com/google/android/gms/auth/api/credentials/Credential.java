/*
 * Stand-in for Google Play services auth (Smart Lock for Passwords, credentials.Credential), written from the app's
 * callers. Play services are missing: every Credentials API call answers API_NOT_CONNECTED
 * ("not available"), and no credential is ever read or stored.
 */
package com.google.android.gms.auth.api.credentials;

/**
 * A saved sign-in: an id (the login) and a password.
 */
public final class Credential {
    private final String mId;
    private final String mPassword;

    private Credential(Builder builder) {
        mId = builder.mId;
        mPassword = builder.mPassword;
    }

    public String getId() {
        return mId;
    }

    public String getPassword() {
        return mPassword;
    }

    public static final class Builder {
        private final String mId;
        private String mPassword;

        public Builder(String id) {
            mId = id;
        }

        public Builder setPassword(String password) {
            mPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(this);
        }
    }
}
