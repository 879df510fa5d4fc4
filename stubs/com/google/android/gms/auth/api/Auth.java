/*
 * Stand-in for Google Play services auth (Smart Lock for Passwords, Auth), written from the app's
 * callers. Play services are missing: every Credentials API call answers API_NOT_CONNECTED
 * ("not available"), and no credential is ever read or stored.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api CREDENTIALS_API = new Api("Auth.CREDENTIALS_API");

    private Auth() {
    }

    /**
     * The Credentials API: the client is never connected, so each call's result is a
     * API_NOT_CONNECTED status.
     */
    public static final class CredentialsApi {
        private CredentialsApi() {
        }

        /**
         * Answers API_NOT_CONNECTED at once and never looks at the client or the request; Google's
         * API asks Play services and may return a saved credential.
         */
        public static PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            return new PendingResult<CredentialRequestResult>(new CredentialRequestResult(notConnected(), null));
        }

        public static PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return new PendingResult<Status>(notConnected());
        }

        public static PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            return new PendingResult<Status>(notConnected());
        }

        public static PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
            return new PendingResult<Status>(notConnected());
        }

        private static Status notConnected() {
            return new Status(CommonStatusCodes.API_NOT_CONNECTED);
        }
    }
}
