/*
 * Stand-in for Firebase core (FirebaseApp), written from the app's callers: it keeps the default
 * app for the application context; there is no Firebase service behind it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /**
     * Never returns null, whereas Firebase returns null when the resources lack the values needed
     * to set up the default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sDefault;
    }
}
