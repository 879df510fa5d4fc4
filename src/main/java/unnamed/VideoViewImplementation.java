/*
 * Contract for a view that plays a video. The source is set by Uri or URL, playback is driven with
 * start, pause, seekTo and reset, and the state reads return d values. Lifecycle calls arrive
 * through the attach, window-visibility and destroy hooks.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import com.facebook.ads.internal.view.d.c.d;

/**
 * A view that plays the video of an ad and reports its state.
 */
public interface VideoViewImplementation {
    void onAttachedToAd();

    void setVideoUri(Uri videoUri);

    void setVideoUrl(String videoUrl);

    void setAnchorView(View anchorView);

    void setVideoListener(VideoStateListener listener);

    void setControlsEnabled(boolean controlsEnabled);

    void setVolume(float volume);

    float getVolume();

    void start();

    void pause();

    void seekTo(int pos);

    void reset();

    void onPlaybackCompleted();

    void onDestroy();

    void onWindowVisibilityChanged(boolean show);

    long getPlayTime();

    d getState();

    d getTargetState();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();
}
