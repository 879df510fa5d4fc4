/*
 * Returns a fixed threshold: getBufferForPlaybackMs always gives 2500 ms, and nothing can change
 * it at run time.
 */
package unnamed;

/**
 * How much media the player buffers before it starts: playback may start once this many
 * milliseconds are buffered.
 */
public class BufferingControl {

    private static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;

    public int getBufferForPlaybackMs() {
        return DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    }
}
