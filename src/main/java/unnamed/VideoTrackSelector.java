/*
 * Holds the handler the player posts its events to, and a factory that createSelection calls anew
 * for each selection.
 */
package unnamed;

import android.os.Handler;

/**
 * Chooses the video track to play and is where the player posts its events.
 */
public class VideoTrackSelector {

    /**
     * May be null; VideoPlayer then falls back to the main looper.
     */
    private final Handler mEventHandler;
    private final AdaptiveSelection.Factory mSelectionFactory;

    public VideoTrackSelector(Handler eventHandler, AdaptiveSelection.Factory selectionFactory) {
        mEventHandler = eventHandler;
        mSelectionFactory = selectionFactory;
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }

    public AdaptiveSelection createSelection() {
        return mSelectionFactory.create();
    }
}
