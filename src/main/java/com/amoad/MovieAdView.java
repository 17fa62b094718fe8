/*
 * Shows a video ad made of a player, a cover image, a countdown badge and a replay button stacked
 * in a relative layout. setNativeInfo applies the ad's size, volume, looping and sound-toggle
 * settings, and setMediaPlayer attaches the media and recomputes which controls are visible. Each
 * player state change reruns updateControls and posts a start, failure or completion callback to
 * the main thread. Each progress event fires due tracking events and refreshes the countdown. A
 * replay click rewinds and restarts playback only while the surface still reports playing.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class MovieAdView extends RelativeLayout {
    private MovieAdListener listener;

    public interface MovieAdListener {
        void onStart(MovieAdView ad);

        void onFailed(MovieAdView ad);

        void onComplete(MovieAdView ad);
    }

    private TextView countdownView;
    private ReplayButton replayButton;
    VideoPlayer player;
    CreativeImageView imageView;
    NativeAd nativeInfo;
    private Handler handler;

    public MovieAdView(Context context) {
        this(context, null, 0);
    }

    public MovieAdView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Rounds up, so 5 dp at density 2.625 gives ceil(13.125) = 14 px, and any positive dp yields
     * at least one pixel.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dp * density);
    }

    /**
     * Fills the parent, centred; with fitToScreen one side is shrunk to keep the ad's x:y ratio
     * against the screen, e.g. a 1920x1080 ad on a 1080-pixel-wide screen gets height
     * 1080*1080/1920 = 607 with integer division, while a portrait ad scales its width from the
     * screen height instead.
     */
    private RelativeLayout.LayoutParams buildVideoLayoutParams() {
        RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        // fitToScreen starts false, so the calls from init, made before nativeInfo is set, skip
        // this block and never read nativeInfo.
        if (fitToScreen) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = nativeInfo.x, height = nativeInfo.y;
            if (height < width) {
                videoParam.height = metrics.widthPixels * height / width;
            } else {
                videoParam.width = metrics.heightPixels * width / height;
            }
        }
        return videoParam;
    }

    /**
     * Each addView at index 0 pushes earlier children up, so the drawing order from bottom to top
     * ends as player, countdown, image, then the replay button appended last; the image therefore
     * covers the video whenever it is shown.
     */
    private void init(Context context) {
        imageView = new CreativeImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, 0, buildVideoLayoutParams());

        countdownView = createCountdownView(context);
        addView(countdownView, 0, buildCountdownLayoutParams());

        player = new VideoPlayer(context);
        player.addStateListener(playerStateListener);
        player.addProgressListener(playerProgressListener);
        addView(player, 0, buildVideoLayoutParams());

        replayButton = new ReplayButton(context);
        replayButton.setOnClickListener(replayClickListener);
        addView(replayButton);

        // Targets the main looper so that listener callbacks posted from the state listener run on
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // With no media player attached yet, this leaves only the image visible.
        updateControls();
    }

    private RelativeLayout.LayoutParams buildCountdownLayoutParams() {
        LayoutParams params = new LayoutParams(dpToPx(30), dpToPx(22));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, dpToPx(5), dpToPx(5));
        return params;
    }

    private TextView createCountdownView(Context context) {
        TextView view = new TextView(context);
        view.setTextSize(16f);
        view.setGravity(Gravity.CENTER);
        final GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(5));
        // Alpha 178 of 255 makes the dark grey badge about 70% opaque.
        shape.setColor(Color.argb(178, 0x33, 0x33, 0x33));
        view.setTextColor(Color.WHITE);
        view.setBackgroundDrawable(shape);
        return view;
    }

    boolean fitToScreen = false;

    /**
     * The player shows only once a media player is attached; the countdown only with fitToScreen
     * while Playing; the image when there is no media player or playback has completed; and the
     * replay button copies the image's visibility but stays hidden without a media player, so it
     * appears only after completion.
     */
    private void updateControls() {
        player.setVisibility(player.surfaceView.mediaPlayer != null ? View.VISIBLE : View.INVISIBLE);
        countdownView.setVisibility(fitToScreen && player.state == VideoPlayer.PlaybackState.Playing ? View.VISIBLE : View.INVISIBLE);
        boolean showImage = (player.surfaceView.mediaPlayer == null) || player.state == VideoPlayer.PlaybackState.PlaybackCompleted;
        imageView.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
        replayButton.setVisibility(player.surfaceView.mediaPlayer != null ? imageView.getVisibility() : View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window lifetime, added here and removed on detach, so a
        // detached view gets no state changes.
        player.addStateListener(playerStateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.removeStateListener(playerStateListener);
    }

    void setImage(@Nullable CreativeImage image) {
        imageView.setImage(image);
    }

    public void setListener(MovieAdListener listener) {
        this.listener = listener;
    }

    void setMediaPlayer(MediaPlayer mediaPlayer) {
        player.setMediaPlayer(mediaPlayer);
        updateControls();
    }

    /**
     * nativeInfo must be set before the player reports progress, because the progress listener
     * reads its tracking events.
     */
    void setNativeInfo(NativeAd info) {
        nativeInfo = info;
        int videoWidth = info.x;
        int videoHeight = info.y;
        player.surfaceView.setVideoSize(videoWidth, videoHeight);
        player.surfaceView.volume = info.volume;
        player.surfaceView.applyVolume();
        player.soundToggleView.setSoundEnabled(info.hasSoundToggle);
        player.loop = info.loop;
        player.startVolume = info.startVolume;
        player.endVolume = info.endVolume;
        player.refresh();
        // Rebuilt here because the params made in init had no ad dimensions to use.
        imageView.setLayoutParams(buildVideoLayoutParams());
    }

	private final VideoPlayer.ProgressListener playerProgressListener = new VideoPlayer.ProgressListener() {
        @Override
        public void onProgress() {
            // Fires each not-yet-fired event whose trigger time the current position has reached;
            // this loop itself never sets fired.
            for (TrackingEvent event : nativeInfo.trackingEvents) {
                if (!event.fired) {
                    long position = player.getPosition();
                    if (position >= event.triggerTime) {
                        EventTracker.track(getContext(), event, EventTracker.getSource(player), player.surfaceView.getDuration(), position);
                    }
                }
            }

            // Show the remaining playback time in seconds
            long second = 1 + (player.surfaceView.getDuration() - player.surfaceView.getCurrentPosition()) / 1000;
            // Truncating division plus one rounds up, e.g. duration 15000 and position 4200 give 1
            // + 10800/1000 = 11, and at the very end the badge still shows 1.
            countdownView.setText(String.format("%d", second));
        }
    };

    private final VideoPlayer.StateListener playerStateListener = new VideoPlayer.StateListener() {
        @Override
        public void onStateChanged(VideoPlayer.PlaybackState state) {
            updateControls();

            // Posting rather than calling the listener directly runs it on a later turn of the
            // main looper, after this dispatch returns; states other than these three post
            // nothing.
            switch (state) {
                case Error:
                    handler.post(new FailCallback(MovieAdView.this, listener));
                    break;
                case PlaybackCompleted:
                    handler.post(new CompleteCallback(MovieAdView.this, listener));
                    break;
                case Playing:
                    handler.post(new StartCallback(MovieAdView.this, listener));
                    break;
            }
        }
    };

    private View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finished is cleared before play() so that the restarted run begins from a fresh
            // state.
            VideoPlayer.reset();
            if (player.surfaceView.isPlaying()) {
                player.surfaceView.seekTo(0);
                player.finished = false;
                player.play();
            }
        }
    };
}
