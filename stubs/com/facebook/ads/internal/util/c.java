/*
 * Stand-in for the Facebook Audience Network SDK's error-report helper, written from the app's
 * callers (VideoPlayerView). The SDK names it com.facebook.ads.internal.util.b, which clashes in
 * source with the package com.facebook.ads.internal.util.b (enum a), so it stands here as c.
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
