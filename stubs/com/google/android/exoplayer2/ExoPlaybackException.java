/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (ExoPlayer is not served on Maven Central),
 * written from the app's callers.
 */
package com.google.android.exoplayer2;

/**
 * An error during playback.
 */
public final class ExoPlaybackException extends Exception {
    /**
     * ExoPlayer's own class also records an error type and is built through factory methods; this
     * one keeps only a message and a cause.
     */
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
