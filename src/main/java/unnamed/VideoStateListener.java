/*
 * Callback pair for a video view's state updates, which arrive as a d value, and for its seeks.
 */
package unnamed;

import com.facebook.ads.internal.view.d.c.d;

/**
 * Told of a video view's state changes and of its seeks (from and to, in milliseconds).
 */
public interface VideoStateListener {
    void onStateChanged(d state);

    void onSeek(int fromPosition, int toPosition);
}
