/*
 * Static factory that builds a new VideoPlayer from a context, track selector and buffering
 * control on every call; nothing is cached.
 */
package unnamed;

import android.content.Context;

/**
 * Makes the video players of the ad views.
 */
public class PlayerFactory {

    private PlayerFactory() {
    }

    public static VideoPlayer create(Context context, VideoTrackSelector trackSelector, BufferingControl bufferingControl) {
        return new VideoPlayer(context, trackSelector, bufferingControl);
    }
}
