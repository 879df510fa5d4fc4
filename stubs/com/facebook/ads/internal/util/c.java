/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads.internal.util: the error-report helper, named b in the SDK, whose name clashes in source with the package b, so it stands here as c), written from the app's
 * callers; this stand-in has no ad server and serves no ad.
 */
package com.facebook.ads.internal.util;

/**
 * Builds the report of an error: the message with the error as its cause.
 */
public class c {
    public static Exception a(Throwable error, String message) {
        return new Exception(message, error);
    }
}
