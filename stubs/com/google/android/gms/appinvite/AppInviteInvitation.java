/*
 * Stand-in for Google Play services app invite (AppInviteInvitation), written from the app's
 * callers. The intent it builds asks Play services for the invitation screen; a device without
 * Play services has nothing that answers it.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    public static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static final class IntentBuilder {
        private final Intent mIntent = new Intent(ACTION_APP_INVITE).setPackage(PLAY_SERVICES_PACKAGE);

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            mIntent.putExtra("com.google.android.gms.appinvite.CUSTOM_IMAGE", image);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            mIntent.putExtra("com.google.android.gms.appinvite.GA_TRACKING_ID", trackingId);
            return this;
        }

        public Intent build() {
            return new Intent(mIntent);
        }
    }
}
