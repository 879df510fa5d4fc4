/*
 * Drives the platform MediaPlayer behind ExoPlayer-style listener calls. prepare builds a new
 * player, wires its callbacks to state changes and starts asynchronous preparation.
 * setPlayWhenReady, seekTo and stop act on the player only once mPrepared is set. Every
 * notification is posted to one handler, so listeners hear events on that handler's thread in
 * posting order. The state and the play flag are captured when an event is posted, not when it
 * runs.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the media of an ad on the platform's MediaPlayer and reports its state changes
 * (Player.STATE_*) to the event listeners, on the handler of the track selector.
 */
public class VideoPlayer {

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Copy-on-write, so listeners can be added, or the list cleared, while a posted runnable is
     * iterating it.
     */
    private final List<Player.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private VideoListener mVideoListener;
    private MediaPlayer mMediaPlayer;
    /**
     * Kept across prepare calls; onPrepared reads it to decide whether to start playing at once.
     */
    private boolean mPlayWhenReady;
    /**
     * True only between onPrepared and stop or release. Position, duration, seek and play/pause
     * check it because MediaPlayer rejects those calls before preparation.
     */
    private boolean mPrepared;
    /**
     * The last percentage from onBufferingUpdate, 0 to 100; prepare doesn't reset it.
     */
    private int mBufferedPercentage;
    /**
     * The last state passed to changeState; setPlayWhenReady sends it again when only the play
     * flag has changed.
     */
    private int mPlaybackState = Player.STATE_IDLE;

    public VideoPlayer(Context context, VideoTrackSelector trackSelector, BufferingControl bufferingControl) {
        // The application context is kept, so holding the player doesn't keep an activity alive.
        mContext = context.getApplicationContext();
        Handler handler = trackSelector.getEventHandler();
        // Falls back to the main looper when the selector has no handler, so events always have a
        // thread to run on.
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * Starts reading the media; the listeners hear STATE_READY once it can play.
     */
    public void prepare(ExtractorMediaSource mediaSource) {
        // Any previous MediaPlayer is released and mPrepared cleared first, so every prepare
        // starts from a fresh player.
        releaseMediaPlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Posts go out as timeline, loading false, then READY, so a listener that sees
                // READY has already seen the duration.
                mPrepared = true;
                notifyTimeline(new PlaybackTimeline(mp.getDuration()));
                notifyLoading(false);
                if (mPlayWhenReady) {
                    mp.start();
                }
                changeState(Player.STATE_READY);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                changeState(Player.STATE_ENDED);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
                changeState(Player.STATE_IDLE);
                // Returning true tells MediaPlayer the error is handled, so it won't also call the
                // completion listener.
                return true;
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Only stored; no listener is told of buffering progress.
                mBufferedPercentage = percent;
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // After a seek the listeners hear a discontinuity and then READY, which ends the
                // BUFFERING that seekTo announced.
                notifyDiscontinuity();
                changeState(Player.STATE_READY);
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
                // The listener is captured now, so the posted call reaches it even if it is
                // replaced or cleared before the handler runs.
                final VideoListener listener = mVideoListener;
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Always reports no rotation and square pixels (ratio 1f).
                            listener.onVideoSizeChanged(width, height, 0, 1f);
                        }
                    });
                }
            }
        });
        try {
            // setDataSource can throw IOException or runtime exceptions; in that case listeners
            // get an error and then IDLE, and the player stays unprepared.
            mMediaPlayer.setDataSource(mContext, mediaSource.getUri());
            notifyLoading(true);
            // BUFFERING is posted before prepareAsync, so it always comes before the READY that
            // onPrepared posts.
            changeState(Player.STATE_BUFFERING);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            notifyError(new ExoPlaybackException("Cannot open " + mediaSource.getUri(), e));
            changeState(Player.STATE_IDLE);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // Taken before the flag is overwritten. Listeners hear about it only when the flag
        // actually flips, with the state unchanged; e.g. READY with false is followed by READY
        // with true.
        boolean changed = mPlayWhenReady != playWhenReady;
        mPlayWhenReady = playWhenReady;
        // Before preparation only the flag is stored, and onPrepared applies it later.
        if (mMediaPlayer != null && mPrepared) {
            if (playWhenReady && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            } else if (!playWhenReady && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
        if (changed) {
            changeState(mPlaybackState);
        }
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public long getCurrentPosition() {
        // Returns 0 both before preparation and after stop or release.
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getBufferedPercentage() {
        return mBufferedPercentage;
    }

    public int getAudioSessionId() {
        // Needs a player but not a prepared one; only a missing player gives 0.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    public void seekTo(long positionMs) {
        if (mMediaPlayer != null && mPrepared) {
            // BUFFERING is sent at once, and onSeekComplete sends READY later.
            changeState(Player.STATE_BUFFERING);
            // The int cast keeps positions up to Integer.MAX_VALUE ms, about 24.8 days; larger
            // values wrap.
            mMediaPlayer.seekTo((int) positionMs);
        }
    }

    public void rewind() {
        seekTo(0);
    }

    public void setVolume(float volume) {
        // Applies the same level to both channels. With no player the call is ignored, and the
        // level isn't kept for the next prepare; the same holds for the surface below.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setVideoSurface(Surface surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void stop() {
        // stop keeps the MediaPlayer allocated, and a new prepare is needed to play again. IDLE is
        // sent even when there is no player.
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.stop();
            mPrepared = false;
        }
        changeState(Player.STATE_IDLE);
    }

    public void release() {
        releaseMediaPlayer();
        // Events that were posted but have not run yet then reach no listener, since each runnable
        // iterates the list only when it runs.
        mListeners.clear();
        mVideoListener = null;
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared even when there was no player.
        mPrepared = false;
    }

    private void changeState(final int state) {
        // Stored at once, while the play flag is captured now, so a posted event reports the
        // values from the moment it was raised.
        mPlaybackState = state;
        final boolean playWhenReady = mPlayWhenReady;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void notifyTimeline(final PlaybackTimeline timeline) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onTimelineChanged(timeline, null);
                }
            }
        });
    }

    private void notifyLoading(final boolean loading) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onLoadingChanged(loading);
                }
            }
        });
    }

    private void notifyDiscontinuity() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    private void notifyError(final ExoPlaybackException error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : mListeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    /**
     * Told of the size of the video frames.
     */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }
}
