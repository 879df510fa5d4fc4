/*
 * Constants for four playback states, numbered 1 to 4, and the listener interface a player calls
 * on timeline, loading, state, error and position-jump changes.
 */
package unnamed;

import com.google.android.exoplayer2.ExoPlaybackException;

/**
 * Playback states of a video player and the listener of its playback events.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(PlaybackTimeline timeline, Object manifest);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();
    }
}
