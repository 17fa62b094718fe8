/*
 * Wraps a media player in a state machine for one ad movie. Callers drive it through prepare,
 * start, pause and seekToStart, and the player's callbacks for first frame, playback state and
 * errors move it further. Each transition forwards events to the PlaybackEventSink and the
 * Listener. Both paths share the int field state, so every method checks it first and ignores
 * calls that don't fit. While it buffers during playback or after a seek, a stall timer polls on
 * the handler every 500 ms and fails the player with MOVIE_STALL_TIMEOUT once the configured
 * deadline passes.
 */
package video.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import ads.config.BufferConfig;
import ads.config.PlayerConfig;
import ads.controller.ErrorReporter;
import ads.error.AdError2;
import ads.error.AdErrorCode;
import ads.view.PlaybackEventSink;

import k3.p2_2;
import k3.t2_2;
import k3.y1_2;

public abstract class BaseVideoPlayer implements VideoPlayer, t2_2.d_2 {
    // States of this player, named by PlaybackStateNames
    static final int STATE_INIT = 1;
    static final int STATE_FIRST_FRAME_RENDERING = 2;
    static final int STATE_PAUSE = 3;
    static final int STATE_PREPARING_PLAYING = 4;
    static final int STATE_PLAYING = 5;
    static final int STATE_STALL = 6;
    static final int STATE_STALL_PAUSE = 7;
    static final int STATE_COMPLETE = 8;
    static final int STATE_SEEKING = 9;
    static final int STATE_ERROR = 10;

    // Playback states reported by the underlying player
    private static final int PLAYER_STATE_BUFFERING = 2;
    private static final int PLAYER_STATE_READY = 3;
    private static final int PLAYER_STATE_ENDED = 4;

    public final TextureView videoView;
    public final PlayerConfig config;
    public final k3.r_2 player;
    public final PlaybackEventSink eventSink;
    public final Listener listener;
    public final Handler handler;
    public final ErrorReporter logger;
    /**
     * Starts at STATE_INIT. STATE_ERROR is final, since no method here moves out of it, while
     * COMPLETE can be left through seekToStart.
     */
    public int state;
    /**
     * Uptime in milliseconds after which checkStallTimeout reports a stall; only read while
     * stallToken is non-null.
     */
    public long deadlineMillis;
    /**
     * Set while a stall timer is armed; armStallTimer won't start a second chain while it is
     * non-null, and cancelling paths null it so a later stall can arm a fresh one.
     */
    public Object stallToken = null;

    public BaseVideoPlayer(Context context,
                    i4.p_2 mediaSourceFactory,
                    TextureView videoView,
                    PlaybackEventSink eventSink,
                    Listener listener,
                    String movieUrl,
                    PlayerConfig config,
                    ErrorReporter logger) {
        System.identityHashCode(this);
        this.videoView = videoView;
        this.eventSink = eventSink;
        this.listener = listener;
        this.config = config;
        this.logger = logger;

        // The builder receives the media source factory, the load control from buildLoadControl
        // and the main looper before the player is built.
        k3.r_2.b_2 playerBuilder = new k3.r_2.b_2(context);
        playerBuilder.s(mediaSourceFactory);
        k3.k_2 loadControl = buildLoadControl(config);
        playerBuilder.q(loadControl);
        playerBuilder.r(Looper.getMainLooper());

        player = playerBuilder.h();
        player.w(y1_2.e(movieUrl));
        // Playback never starts by itself: start() only acts once onRenderedFirstFrame has moved
        // state to STATE_PAUSE.
        player.setPlayWhenReady(false);
        player.g(this);
        player.setVideoTextureView(videoView);
        // Stall checks are posted to this handler, which is bound to the looper obtained from the
        // player.
        handler = new Handler(player.n());
        state = STATE_INIT;
    }

    /**
     * A null config or a config without bufferConfig falls back to a default BufferConfig, so a
     * load control is always produced.
     */
    public static k3.k_2 buildLoadControl(PlayerConfig networkConfig) {
        BufferConfig config = networkConfig != null
                ? networkConfig.bufferConfig
                : null;
        if (config == null) {
            config = new BufferConfig();
        }
        k3.k_2.a_2 loadControlBuilder = new k3.k_2.a_2();
        // The four durations go in this order: minimum buffer, maximum buffer, buffer needed to
        // start playback, buffer needed to resume after a rebuffer.
        loadControlBuilder.b(
                config.minBufferMs,
                config.maxBufferMs,
                config.bufferForPlaybackMs,
                config.bufferForPlaybackAfterRebufferMs);
        return loadControlBuilder.a();
    }

    @Override
    public final void seekToStart() {
        // Allowed from any state but SEEKING, where a seek is already pending, and ERROR; from
        // COMPLETE it rewinds to the start.
        if (state != STATE_SEEKING && state != STATE_ERROR) {
            state = STATE_SEEKING;
            player.seekTo(0);
            // Completion detaches the texture view from the player, so it is attached again here.
            player.setVideoTextureView(videoView);
            eventSink.onBufferingStarted();

            // If the player doesn't report READY before the stall deadline, the seek fails with
            // MOVIE_STALL_TIMEOUT; SEEKING plus READY cancels the timer.
            armStallTimer();
        }
    }

    @Override
    public final void setSoundEnabled(boolean enabled) {
        // Mutes through zero volume instead of stopping audio; the flag itself is not kept.
        player.setVolume(enabled ? 1.0f : 0.0f);
    }

    @Override
    public final void releaseResources() {
    }

    @Override
    public final int getPositionMs() {
        // Narrowed from long to int, so positions above Integer.MAX_VALUE milliseconds, about 24.8
        // days, would wrap to negative values.
        return (int) player.getCurrentPosition();
    }

    @Override
    public final void prepare() {
        // Only the call made in INIT acts; the move on to PAUSE comes later from
        // onRenderedFirstFrame.
        if (state == STATE_INIT) {
            state = STATE_FIRST_FRAME_RENDERING;
            player.e();
        } else {
            String.format("prepare unexpected state: %s", PlaybackStateNames.getStateName(state));
            logger.getClass();
        }
    }

    @Override
    public final void start() {
        // From PAUSE playback resumes and is reported at once; from STALL_PAUSE it returns to
        // STALL, and onPlaying waits until the player reports READY.
        if (state == STATE_PAUSE) {
            state = STATE_PLAYING;
            player.play();
            eventSink.onPlaying();
        } else if (state == STATE_STALL_PAUSE) {
            state = STATE_STALL;
            player.play();
            // pause() cancelled the earlier timer, so the deadline is computed afresh from now.
            armStallTimer();
        }
    }

    @Override
    public final void pause() {
        if (state == STATE_PLAYING) {
            state = STATE_PAUSE;
            player.pause();
            eventSink.onPaused();
            listener.onPausedByPlayer(this);
        } else if (state == STATE_STALL) {
            state = STATE_STALL_PAUSE;
            player.pause();
            listener.onPausedByPlayer(this);

            if (stallToken != null) {
                handler.removeCallbacksAndMessages(stallToken);
                stallToken = null;
            }
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        // Only the frame rendered during preparation counts; after a seek, SEEKING reaches PAUSE
        // through READY instead.
        if (state == STATE_FIRST_FRAME_RENDERING) {
            state = STATE_PAUSE;
            eventSink.onReady();

            listener.onMoviePlayerPrepared();
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // Only moves out of PLAYING, STALL, STALL_PAUSE and SEEKING are handled; every other pair
        // of state and playbackState is ignored.
        if (state == STATE_PLAYING
                && playbackState == PLAYER_STATE_ENDED) {
            state = STATE_COMPLETE;
            // Detached on completion; seekToStart attaches the view again.
            player.clearVideoTextureView(videoView);
            eventSink.onCompleted();

            listener.onMoviePlayerComplete();
        } else if (state == STATE_PLAYING
                && playbackState == PLAYER_STATE_BUFFERING) {
            // The timer is armed only here and in seekToStart and start, so a stall that starts
            // while paused is never timed.
            state = STATE_STALL;
            eventSink.onBufferingStarted();

            listener.onStalled(this);

            armStallTimer();
        } else if (state == STATE_STALL
                && playbackState == PLAYER_STATE_READY) {
            // Buffering ended while playing: playback resumes and the pending stall checks are
            // dropped.
            state = STATE_PLAYING;
            eventSink.onPlaying();

            listener.onResumed(this);

            if (stallToken != null) {
                handler.removeCallbacksAndMessages(stallToken);
                stallToken = null;
            }
        } else if (state == STATE_STALL_PAUSE
                && playbackState == PLAYER_STATE_READY) {
            // Buffering ended while paused: it settles in PAUSE without resuming, and a later
            // start() reports onPlaying.
            state = STATE_PAUSE;
            eventSink.onBufferingEndedWhilePaused();

            listener.onResumed(this);

            if (stallToken != null) {
                handler.removeCallbacksAndMessages(stallToken);
                stallToken = null;
            }
        } else if (state == STATE_SEEKING
                && playbackState == PLAYER_STATE_READY) {
            state = STATE_PAUSE;
            eventSink.onReady();

            listener.onMoviePlayerPrepared();

            if (stallToken != null) {
                handler.removeCallbacksAndMessages(stallToken);
                stallToken = null;
            }
        }
    }

    @Override
    public final void onPlayerError(p2_2 error) {
        AdErrorCode errorCode;
        // Codes are grouped by thousands, 1xxx general, 2xxx IO, 3xxx parsing, 4xxx decoder, 5xxx
        // audio track, 6xxx DRM; for example 2004 becomes EXO_PLAYER_IO_BAD_HTTP_STATUS, while an
        // unlisted value such as 3000 or 7000 becomes EXO_PLAYER_UNMAPPED.
        switch (error.a) {
            case 1000:
                errorCode = AdErrorCode.EXO_PLAYER_UNSPECIFIED;
                break;
            case 1001:
                errorCode = AdErrorCode.EXO_PLAYER_REMOTE_ERROR;
                break;
            case 1002:
                errorCode = AdErrorCode.EXO_PLAYER_BEHIND_LIVE_WINDOW;
                break;
            case 1003:
                errorCode = AdErrorCode.EXO_PLAYER_TIMEOUT;
                break;
            case 1004:
                errorCode = AdErrorCode.EXO_PLAYER_FAILED_RUNTIME_CHECK;
                break;

            case 2000:
                errorCode = AdErrorCode.EXO_PLAYER_IO_UNSPECIFIED;
                break;
            case 2001:
                errorCode = AdErrorCode.EXO_PLAYER_IO_NETWORK_CONNECTION_FAILED;
                break;
            case 2002:
                errorCode = AdErrorCode.EXO_PLAYER_IO_NETWORK_CONNECTION_TIMEOUT;
                break;
            case 2003:
                errorCode = AdErrorCode.EXO_PLAYER_IO_INVALID_HTTP_CONTENT_TYPE;
                break;
            case 2004:
                errorCode = AdErrorCode.EXO_PLAYER_IO_BAD_HTTP_STATUS;
                break;
            case 2005:
                errorCode = AdErrorCode.EXO_PLAYER_IO_FILE_NOT_FOUND;
                break;
            case 2006:
                errorCode = AdErrorCode.EXO_PLAYER_IO_NO_PERMISSION;
                break;
            case 2007:
                errorCode = AdErrorCode.EXO_PLAYER_IO_CLEARTEXT_NOT_PERMITTED;
                break;
            case 2008:
                errorCode = AdErrorCode.EXO_PLAYER_IO_READ_POSITION_OUT_OF_RANGE;
                break;

            case 3001:
                errorCode = AdErrorCode.EXO_PLAYER_PARSING_CONTAINER_MALFORMED;
                break;
            case 3002:
                errorCode = AdErrorCode.EXO_PLAYER_PARSING_MANIFEST_MALFORMED;
                break;
            case 3003:
                errorCode = AdErrorCode.EXO_PLAYER_PARSING_CONTAINER_UNSUPPORTED;
                break;
            case 3004:
                errorCode = AdErrorCode.EXO_PLAYER_PARSING_MANIFEST_UNSUPPORTED;
                break;

            case 4001:
                errorCode = AdErrorCode.EXO_PLAYER_DECODER_INIT_FAILED;
                break;
            case 4002:
                errorCode = AdErrorCode.EXO_PLAYER_DECODER_QUERY_FAILED;
                break;
            case 4003:
                errorCode = AdErrorCode.EXO_PLAYER_DECODING_FAILED;
                break;
            case 4004:
                errorCode = AdErrorCode.EXO_PLAYER_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
                break;
            case 4005:
                errorCode = AdErrorCode.EXO_PLAYER_DECODING_FORMAT_UNSUPPORTED;
                break;

            case 5001:
                errorCode = AdErrorCode.EXO_PLAYER_AUDIO_TRACK_INIT_FAILED;
                break;
            case 5002:
                errorCode = AdErrorCode.EXO_PLAYER_AUDIO_TRACK_WRITE_FAILED;
                break;

            case 6000:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_UNSPECIFIED;
                break;
            case 6001:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_SCHEME_UNSUPPORTED;
                break;
            case 6002:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_PROVISIONING_FAILED;
                break;
            case 6003:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_CONTENT_ERROR;
                break;
            case 6004:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_LICENSE_ACQUISITION_FAILED;
                break;
            case 6005:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_DISALLOWED_OPERATION;
                break;
            case 6006:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_SYSTEM_ERROR;
                break;
            case 6007:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_DEVICE_REVOKED;
                break;
            case 6008:
                errorCode = AdErrorCode.EXO_PLAYER_DRM_LICENSE_EXPIRED;
                break;

            default:
                errorCode = AdErrorCode.EXO_PLAYER_UNMAPPED;
                break;
        }
        AdError2 error2 = new AdError2(errorCode, error);
        // Every error is reported, but the listener hears only the first one, because STATE_ERROR
        // is never left.
        error2.report();
        if (state != STATE_ERROR) {
            state = STATE_ERROR;
            listener.onError(error2);
        }
    }

    /**
     * Does nothing without a configured stallTimeoutMillis or while a timer is armed, so a seek
     * during a stall keeps the original deadline.
     */
    public final void armStallTimer() {
        if (config != null && config.stallTimeoutMillis != null && stallToken == null) {
            // The token tags the pending timeout checks so they can be removed together
            stallToken = new Object();
            long now = SystemClock.uptimeMillis();
            // Example: a timeout of 5000 armed at uptime 20000 gives a deadline of 25000.
            deadlineMillis = config.stallTimeoutMillis + now;
            // The first check runs at once and schedules the next ones itself.
            checkStallTimeout();
        }
    }

    public final void checkStallTimeout() {
        if (stallToken != null) {
            long now = SystemClock.uptimeMillis();
            // The comparison is strict: with checks every 500 ms from 20000, the check at 25000
            // passes and the one at about 25500 reports the stall.
            if (now > deadlineMillis) {
                AdError2 error2 = new AdError2(AdErrorCode.MOVIE_STALL_TIMEOUT);
                error2.report();
                if (state != STATE_ERROR) {
                    state = STATE_ERROR;
                    listener.onError(error2);
                }
            } else {
                // Every reschedule carries stallToken, so removeCallbacksAndMessages with that
                // token cancels the pending check; after a timeout nothing more is posted.
                handler.postAtTime(this::checkStallTimeout, stallToken, SystemClock.uptimeMillis() + 500);
            }
        }
    }
}
