/*
 * Shows video on a TextureView by driving a VideoPlayer, and turns the player's callbacks into a
 * state value that is reported to a VideoStateListener. setVideoUri releases any previous player
 * and calls preparePlayer, which builds the player and its media source. The player's state
 * callback then moves state to PREPARED, PAUSED or PLAYBACK_COMPLETED and carries out deferred
 * work. targetState holds a start request across preparation, surface loss and focus loss, and
 * pendingSeekPosition holds a seek requested while no player exists. The surface is attached
 * whenever the texture becomes available and released when it is destroyed.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.facebook.ads.AdSettings;
import com.facebook.ads.internal.view.d.c.d;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoPlayerView extends TextureView
        implements TextureView.SurfaceTextureListener, VideoViewImplementation, Player.EventListener, VideoPlayer.VideoListener {
    private final static String TAG = VideoPlayerView.class.getSimpleName();

    private Uri videoUri;
    @Nullable
    private VideoPlayer player;

    private String videoUrl;

    private Handler handler;
    private MediaController mediaController;
    private Surface surface;
    /**
     * The current playback state. Change it only through setState, so that the listener and
     * wasStarted stay in step.
     */
    private d state;
    /**
     * The state to reach once possible. start() sets STARTED, which the ready callback honours
     * from PREPARED. Surface or focus loss records STARTED or the current state before pausing.
     */
    private d targetState;
    private VideoStateListener videoListener;
    private long startTime;
    private long playTime;
    /**
     * A seek requested while no player exists. The ready callback applies it only when it lies
     * strictly between 0 and the duration.
     */
    private long pendingSeekPosition;
    private View anchorView;
    /**
     * Set when state becomes STARTED, and cleared on release and at playback end. The ready
     * callback uses it to tell a pause apart from a fresh preparation.
     */
    private boolean wasStarted;
    private boolean controlsEnabled;
    private float volume;
    private int videoWidth;
    private int videoHeight;
    /**
     * The position before the latest seek, where -1 means none is pending. The buffering callback
     * reports it once as the seek's starting point.
     */
    private int seekPosition;

    public VideoPlayerView(final Context context) {
        super(context);
        this.state = d.IDLE;
        this.targetState = d.IDLE;
        this.wasStarted = false;
        this.controlsEnabled = false;
        this.volume = 1.0f;
        this.seekPosition = -1;
        this.handler = new Handler();
    }

    private void setState(final d state) {
        // Repeated states are ignored, so the listener hears only of real changes.
        if (state == this.state) {
            return;
        }

        this.state = state;

        if (this.state == d.STARTED) {
            this.wasStarted = true;
        }

        if (videoListener != null) {
            this.videoListener.onStateChanged(state);
        }
    }

    private void preparePlayer() {
        final BandwidthEstimator bandwidthMeter = new BandwidthEstimator();
        final AdaptiveSelection.Factory trackSelectionFactory = new AdaptiveSelection.Factory(bandwidthMeter);
        final VideoTrackSelector trackSelector = new VideoTrackSelector(handler, trackSelectionFactory);
        final BufferingControl bufferingControl = new BufferingControl();
        player = PlayerFactory.create(getContext(), trackSelector, bufferingControl);
        player.setVideoListener((VideoPlayer.VideoListener) this);
        player.addListener((Player.EventListener) this);
        // Preparation never starts playback on its own; only start() sets play-when-ready to true.
        player.setPlayWhenReady(false);

        // The controller is created only if controls were enabled before this runs, so
        // setControlsEnabled must be called before setVideoUri for one to exist.
        if (controlsEnabled) {
            mediaController = new MediaController(getContext());
            mediaController.setAnchorView(anchorView == null ? this : anchorView);
            mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
                @Override
                public void start() {
                    VideoPlayerView.this.start();
                }

                @Override
                public void pause() {
                    VideoPlayerView.this.pause();
                }

                @Override
                public int getDuration() {
                    return VideoPlayerView.this.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    return VideoPlayerView.this.getCurrentPosition();
                }

                @Override
                public void seekTo(int pos) {
                    VideoPlayerView.this.seekTo(pos);
                }

                @Override
                public boolean isPlaying() {
                    return VideoPlayerView.this.player != null && VideoPlayerView.this.player.getPlayWhenReady();
                }

                @Override
                public int getBufferPercentage() {
                    return VideoPlayerView.this.player == null ? 0 : VideoPlayerView.this.player.getBufferedPercentage();
                }

                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public boolean canSeekBackward() {
                    return true;
                }

                @Override
                public boolean canSeekForward() {
                    return true;
                }

                @Override
                public int getAudioSessionId() {
                    return VideoPlayerView.this.player.getAudioSessionId();
                }
            });
            mediaController.setEnabled(true);
        }

        if (videoUrl != null && videoUrl.length() > 0 && !AdSettings.a(getContext())) {
        } else {
            // The source is built from videoUri, not videoUrl, and shares the bandwidth estimator
            // that the track selector uses.
            final MediaDataSourceFactory dataSourceFactory = new MediaDataSourceFactory(getContext(), PlayerUtil.getUserAgent(getContext(), "ads"), bandwidthMeter);
            final MediaExtractorsFactory extractorsFactory = new MediaExtractorsFactory();
            final ExtractorMediaSource mediaSource = new ExtractorMediaSource(this.videoUri,
                dataSourceFactory, extractorsFactory, null, null);
            player.prepare(mediaSource);
        }

        setState(d.PREPARING);

        // When the texture already exists, the available callback will not fire for the listener
        // set earlier, so it is called directly to attach the surface.
        if (isAvailable()) {
            onSurfaceTextureAvailable(getSurfaceTexture(), 0, 0);
        }
    }

    private void releasePlayer() {
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }

        if (this.player != null) {
            this.player.release();
            this.player = null;
        }

        // Clearing wasStarted makes a later ready callback on a new player treat it as freshly
        // prepared rather than paused.
        this.mediaController = null;
        this.wasStarted = false;
        setState(d.IDLE);
    }

    @Override
    public void onAttachedToAd() {}

    @Override
    public void setVolume(final float volume) {
        this.volume = volume;

        // While PREPARING or IDLE, the volume is only stored; the ready callback applies it.
        if (player != null && state != d.PREPARING && state != d.IDLE) {
            player.setVolume(volume);
        }
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
        videoWidth = width;
        videoHeight = height;

        // With a zero dimension, onMeasure falls back to the default sizing, so no relayout is
        // requested.
        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout();
        }
    }

    @Override
    public void setVideoUri(final Uri videoUri) {
        // Any existing player is released before the new one replaces the reference.
        if (player != null) {
            releasePlayer();
        }

        this.videoUri = videoUri;
        // The listener is set before preparePlayer so that the texture callbacks reach this view.
        setSurfaceTextureListener(this);
        preparePlayer();
    }

    @Override
    public void setAnchorView(final View anchorView) {
        this.anchorView = anchorView;
        anchorView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each tap toggles the controller. The touch is always consumed.
                if (mediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void setVideoListener(final VideoStateListener listener) {
        this.videoListener = listener;
    }

    @Override
    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public void setControlsEnabled(final boolean controlsEnabled) {
        this.controlsEnabled = controlsEnabled;

        if (controlsEnabled) {
            setOnTouchListener(new OnTouchListener() {
                // Each tap toggles the controller. Disabling controls does not remove this
                // listener.
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mediaController != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {}

    @Override
    public void onWindowVisibilityChanged(final boolean show) {}

    @Override
    public void onPlaybackCompleted() {
        setState(d.PLAYBACK_COMPLETED);
    }

    @Override
    public void reset() {
        // Clearing targetState drops any start request recorded earlier.
        this.targetState = d.IDLE;

        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }

        setState(d.IDLE);
    }

    @Override
    public long getPlayTime() {
        return this.playTime;
    }

    @Override
    public d getTargetState() {
        return this.targetState;
    }

    @Override
    public d getState() {
        return this.state;
    }

    @Override
    public int getCurrentPosition() {
        // The position and the duration are narrowed from long to int, and each is 0 when there is
        // no player.
        return this.player != null ? (int) this.player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return this.player == null ? 0 : (int) this.player.getDuration();
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {}

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // getDefaultSize starts from the video size. The branches below then keep the video's
        // aspect ratio inside the measure specs.
        int newWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int newHeight = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                newWidth = widthSpecSize;
                newHeight = heightSpecSize;

                // Comparing cross products avoids division. With both specs exactly 1000x1000 and
                // a 1920x1080 video, 1920*1000 > 1080*1000, so the height shrinks to
                // 1080*1000/1920 = 562 and the width stays 1000.
                if (videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
                    newWidth = videoWidth * heightSpecSize / videoHeight;
                } else if (videoWidth * heightSpecSize > videoHeight * widthSpecSize) {
                    newHeight = videoHeight * widthSpecSize / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                newWidth = widthSpecSize;
                // Only the width is fixed. A 720 px width gives 720*1080/1920 = 405 for a
                // 1920x1080 video, which is then capped by an AT_MOST height.
                newHeight = widthSpecSize * videoHeight / videoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && newHeight > heightSpecSize) {
                    newHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                newHeight = heightSpecSize;
                newWidth = heightSpecSize * videoWidth / videoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && newWidth > widthSpecSize) {
                    newWidth = widthSpecSize;
                }
            } else {
                // Neither side is fixed. The natural size is scaled down to fit an AT_MOST height
                // and then an AT_MOST width, with each step keeping the ratio.
                newWidth = videoWidth;
                newHeight = videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && newHeight > heightSpecSize) {
                    newHeight = heightSpecSize;
                    newWidth = videoWidth * heightSpecSize / videoHeight;
                }

                if (widthSpecMode == MeasureSpec.AT_MOST && newWidth > widthSpecSize) {
                    newWidth = widthSpecSize;
                    newHeight = videoHeight * widthSpecSize / videoWidth;
                }
            }
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the state changes and the error is reported; the player is not released here.
        setState(d.ERROR);
        error.printStackTrace();
        ErrorReporter.report(com.facebook.ads.internal.util.c.a(error, "[ExoPlayer] Error during playback of ExoPlayer"));
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 1: // idle
                setState(d.IDLE);
                break;
            case 2: // buffering
                // After a seek, the first buffering callback reports the pre-seek position and the
                // current one. It then clears the marker, so later buffering reports nothing.
                if (this.seekPosition >= 0) {
                    final int temp = this.seekPosition;
                    this.seekPosition = -1;
                    if (this.videoListener != null) {
                        this.videoListener.onSeek(temp, this.getCurrentPosition());
                    }
                }
                break;
            case 3: // ready
                if (startTime != 0) {
                    playTime = System.currentTimeMillis() - startTime;
                }

                // A volume set while preparing takes effect here, once the player is ready.
                VideoPlayerView.this.player.setVolume(VideoPlayerView.this.volume);

                // A pending seek at or outside 0 and the duration stays stored and is not applied.
                if (pendingSeekPosition > 0 && pendingSeekPosition < player.getDuration()) {
                    VideoPlayerView.this.player.seekTo(pendingSeekPosition);
                    pendingSeekPosition = 0;
                }

                // A non-zero position, play-when-ready false and an earlier start together mean a
                // pause. Otherwise, a ready player that is not playing becomes PREPARED, and a
                // start request held in targetState is carried out once and then cleared. A
                // PLAYBACK_COMPLETED state is left unchanged, so a rewound, finished video is not
                // marked PREPARED again.
                if (player.getCurrentPosition() != 0 && !playWhenReady && wasStarted) {
                    setState(d.PAUSED);
                } else if (!playWhenReady && state != d.PLAYBACK_COMPLETED) {
                    setState(d.PREPARED);

                    if (targetState == d.STARTED) {
                        start();
                        targetState = d.IDLE;
                    }
                }
                break;
            case 4: // ended
                // PLAYBACK_COMPLETED is set only if playback was running. Play-when-ready is then
                // cleared, and the player rewinds only when this callback arrived with
                // play-when-ready already false.
                if (playWhenReady) {
                    setState(d.PLAYBACK_COMPLETED);
                }

                if (player != null) {
                    player.setPlayWhenReady(false);
                    if (!playWhenReady) {
                        player.rewind();
                    }
                }

                wasStarted = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity() {}

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        surface = new Surface(surfaceTexture);
        if(surface == null) {
            surface = new Surface(surfaceTexture);
        }

        if (player != null) {
            player.setVideoSurface(surface);
            // Resumes playback that was paused by a surface loss, unless the recorded target was
            // PAUSED.
            if (state == d.PAUSED && targetState != d.PAUSED) {
                start();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        if (surface != null) {
            surface.release();
            surface = null;
            if (player != null) {
                player.setVideoSurface((Surface) null);
            }
        }

        // The intent is stored before pausing. With controls enabled it is STARTED, so the
        // available callback or a regained focus resumes playback; otherwise the current state is
        // kept.
        if (state != d.PAUSED) {
            targetState = controlsEnabled ? d.STARTED : state;
            pause();
        }

        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {}

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {}

    @Override
    public void onTimelineChanged(PlaybackTimeline timeline, Object manifest) {}

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (player != null) {
            if (!hasWindowFocus) {
                // Uses the same bookkeeping as surface loss: record the intent and pause, then
                // resume on regaining focus if the view ended up PAUSED.
                if (state != d.PAUSED) {
                    targetState = controlsEnabled ? d.STARTED : state;
                    pause();
                }
            } else if (state == d.PAUSED && targetState != d.PAUSED) {
                start();
            }
        }
    }

    @Override
    public void pause() {
        if (this.player != null) {
            // This only clears play-when-ready. state becomes PAUSED later, in the ready callback,
            // and only if playback had started.
            this.player.setPlayWhenReady(false);
        } else {
            setState(d.IDLE);
        }
    }

    @Override
    public void seekTo(final int pos) {
        if (this.player != null) {
            // Records the pre-seek position for the buffering callback's onSeek report. With no
            // player, the target is stored for the ready callback instead.
            this.seekPosition = getCurrentPosition();
            this.player.seekTo((long) pos);
        } else {
            this.pendingSeekPosition = pos;
        }
    }

    @Override
    public void start() {
        this.targetState = d.STARTED;

        if (this.player == null) {
            // With no player, setVideoUri creates a new one, and targetState STARTED then makes
            // the ready callback call start() once it is PREPARED. In PREPARING, the same deferral
            // applies and nothing more happens here.
            setVideoUri(videoUri);
        } else if (this.state == d.PREPARED || this.state == d.PAUSED || this.state == d.PLAYBACK_COMPLETED) {
            this.player.setPlayWhenReady(true);
            setState(d.STARTED);
        }
    }
}
