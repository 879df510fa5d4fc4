/*
 * Immutable holder of a media duration in milliseconds.
 */
package unnamed;

/**
 * What is known of the prepared media: whether it has a known length, and how long it is.
 */
public class PlaybackTimeline {

    private final long mDurationMs;

    public PlaybackTimeline(long durationMs) {
        mDurationMs = durationMs;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public boolean isDurationKnown() {
        // Any negative value, e.g. -1, means unknown; 0 counts as a known, empty length.
        return mDurationMs >= 0;
    }
}
