/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.c: an ad error), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads;

/**
 * An error of an ad request: a code and a message.
 */
public class c {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final c NO_FILL = new c(NO_FILL_ERROR_CODE, "No fill");

    private final int mCode;
    private final String mMessage;

    public c(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String b() {
        return mMessage;
    }
}
