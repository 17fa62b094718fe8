/*
 * A SurfaceView that shows a MediaPlayer supplied from outside, tracks a small playback state and
 * sizes itself to the video's aspect ratio. The surface callback attaches or detaches the player's
 * display as the surface appears and disappears, so setMediaPlayer works before or after the
 * surface exists. Completion and error callbacks update the state and forward to the optional
 * PlaybackListener. start, seekTo and pause use mediaPlayer without a null check, so a player must
 * be set before calling them.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class MediaSurfaceView extends SurfaceView {

    interface PlaybackListener {
        void onSurfaceCreated();

        void onSurfaceDestroyed();

        void onPlaybackCompleted();

        void onPlaybackError();
    }

    MediaPlayer mediaPlayer;

    private int videoWidth;
    private int videoHeight;
    private SurfaceHolder surfaceHolder;

    /**
     * Moves to READY when a player is attached, back to IDLE when it is detached, and to PLAYING,
     * PAUSED, COMPLETED or ERROR through the methods and callbacks below.
     */
    private int state = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;
    private static final int STATE_ERROR = -1;

    boolean cropToFill = false;
    float volume;
    PlaybackListener listener;
    private boolean muted;

    MediaSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
        }
    }

    final void start() {
        mediaPlayer.start();
        setState(STATE_PLAYING);
    }

    final void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    /**
     * Zero sizes are still stored, which makes onMeasure fall back to the spec sizes; only a
     * nonzero pair fixes the surface buffer size.
     */
    final void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (videoWidth != 0 && videoHeight != 0) {
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
        }
    }

    final void setMediaPlayer(MediaPlayer mediaPlayer) {
        // Passing the already attached player does nothing, while null only detaches the current
        // one.
        if (mediaPlayer == null || !mediaPlayer.equals(this.mediaPlayer)) {
            // The old player's listeners and display are cleared and it is paused before the
            // reference is dropped, so it stops drawing to and notifying this view.
            if (this.mediaPlayer != null) {
                setState(STATE_IDLE);
                this.mediaPlayer.setOnCompletionListener(null);
                this.mediaPlayer.setOnErrorListener(null);
                this.mediaPlayer.setDisplay(null);
                this.mediaPlayer.pause();
                this.mediaPlayer = null;
            }

            if (mediaPlayer != null) {
                this.mediaPlayer = mediaPlayer;
                mediaPlayer.setOnCompletionListener(completionListener);
                this.mediaPlayer.setOnErrorListener(errorListener);
                // surfaceHolder is null until the surface is created; surfaceCreated then attaches
                // the display.
                this.mediaPlayer.setDisplay(surfaceHolder);
                setState(STATE_READY);
                // The player may report 0x0 before it is prepared, which leaves the measured size
                // equal to the spec.
                setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        }
    }

    final void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {

            if ((!cropToFill && videoWidth * height > width * videoHeight)
                    || (cropToFill && videoWidth * height < width * videoHeight)) {
                // Keeps the video's aspect ratio by deriving one side from the other with
                // truncating int math; e.g. a 1920x1080 video in a 1000x1000 spec measures
                // 1000x562 with cropToFill false (fit) and 1777x1000 with it true (fill).
                height = videoHeight * width / videoWidth;
            } else {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    final void pause() {
        // IDLE, READY and ERROR are all at or below 2, so a player that was never started is
        // started and then paused at once, ending in PAUSED in every case.
        if (state <= STATE_READY) {
            mediaPlayer.start();
        }
        mediaPlayer.pause();
        setState(STATE_PAUSED);
    }

    /**
     * Volume is not applied when a player is attached, so this must be called again after
     * setMediaPlayer for the volume or mute setting to take effect.
     */
    final void applyVolume() {
        if (mediaPlayer != null) {
            float gainL = muted ? 0 : volume;
            float gainR = muted ? 0 : volume;
            mediaPlayer.setVolume(gainL, gainR);
        }
    }

    final long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    final long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    final boolean isPlaying() {
        // Reports true in READY, PAUSED and COMPLETED too, so it means a player is attached and
        // usable rather than actively playing.
        return mediaPlayer != null && state != STATE_ERROR && state != STATE_IDLE;
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            if (listener != null) {
                listener.onSurfaceCreated();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder makes a later setMediaPlayer attach a null display until the
            // surface is created again.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
            if (listener != null) {
                listener.onSurfaceDestroyed();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            setState(STATE_COMPLETED);
            if (listener != null) {
                listener.onPlaybackCompleted();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            setState(STATE_ERROR);
            if (listener != null) {
                listener.onPlaybackError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
}
