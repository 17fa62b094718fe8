/*
 * Plays a video ad and drives a PlayerState machine: startPlayback prepares the player,
 * onMoviePlayerPrepared marks it ready, and resume starts or pauses playback as viewability and
 * the suspended flag change. While playing, resume also advances the viewability tracker items and
 * progress views. Player callbacks report pause, stall, recovery, completion and errors to the
 * AdController in lifecycle, which sends beacons, fires events and posts listener tasks. When a
 * MeasurementSession has media events, the matching measurement method is called reflectively, and
 * failures go to its error listener. The concrete VideoPlayer is chosen from the session's player
 * type.
 */
package ads.controller;

import android.content.Context;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import ads.cache.Asset;
import ads.cache.AssetMap;
import ads.core.AdCallback;
import ads.core.AdError2;
import ads.core.AdErrorCode;
import ads.core.CompletionAction;
import ads.core.NotifyPauseTask;
import ads.core.NotifyRecoverTask;
import ads.core.NotifyResumeTask;
import ads.core.NotifyStallTask;
import ads.core.NotifyStartTask;
import ads.core.NotifyViewThroughTask;
import ads.error.AdCreationException;
import ads.layout.CompletionSpec;
import ads.layout.LayoutSpec;
import ads.measurement.MeasurementSession;
import ads.measurement.ReflectiveInvoker;
import ads.model.CreativeInfo;
import ads.model.MovieAsset;
import ads.player.CachedMoviePlayer;
import ads.player.HandlerThreadCachedMoviePlayer;
import ads.player.PartialCacheMoviePlayer;
import ads.player.VideoPlayer;
import ads.reflect.InvokeResult;
import ads.session.AdSession;
import ads.tracking.EventType;
import ads.tracking.TrackingRule;
import ads.view.AdBridge;
import ads.view.TextureVideoPlayer;
import ads.viewability.ViewabilityItem;
import ads.viewability.ViewabilityTracker;

/**
 * 動画広告を再生するビュー
 */
public final class AdMoviePlayer extends BaseAdView
        implements TextureVideoPlayer.Listener, VideoPlayer.Listener {

    /**
     * Used by onError to drop the cached campaign for the movie when the error code asks for it.
     */
    public final CampaignStore campaignStore;
    /**
     * Concrete player picked by createMoviePlayer. All playback commands go through it.
     */
    public final VideoPlayer moviePlayer;
    public final ErrorReporter logger;

    public enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        FIRST_FRAME_RENDERED,
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED,
        PREPARING_FOR_REPLAY,
        PREPARED_FOR_REPLAY
    }

    /**
     * Each transition happens in startPlayback, stop, onMoviePlayerPrepared, resume,
     * onMoviePlayerComplete or onError.
     */
    public PlayerState state;
    public boolean visible;
    /**
     * When true, resume treats the ad as not resumable even if it is viewable. release flips it.
     */
    public boolean suspended;

    public AdMoviePlayer(Context context,
                         AdConfig2 config,
                         AdSession session,
                         AdController controller) throws AdCreationException {
        super(context, session, config.adViewConfig, controller);
        System.identityHashCode(this);
        visible = true;
        campaignStore = config.campaignStore;
        logger = config.logger;
        suspended = false;
        // The state becomes IDLE only after the player has been built, so startPlayback can run
        // afterwards.
        moviePlayer = createMoviePlayer(context, config, session, bridge);
        state = PlayerState.IDLE;
    }

    /**
     * Every player built here is handed the default TextureVideoPlayer and the TextureView.
     * Ordinals 4 and 5 fail with an AdCreationException, and any other unlisted ordinal, including
     * 0, reaches the RuntimeException.
     */
    public VideoPlayer createMoviePlayer(Context context,
                                          AdConfig2 config,
                                          AdSession session,
                                          AdBridge eventDispatcher)
            throws AdCreationException {
        AssetMap assetMap = session.assetMap;
        MovieAsset movieRef = session.creative.movie;

        // The movie asset is looked up in the session's asset map. Only the CachedMoviePlayer and
        // PartialCacheMoviePlayer branches use it.
        Asset movie = assetMap.entries.get(movieRef);

        TextureView textureView = new TextureView(context);

        TextureVideoPlayer defaultPlayer =
                new TextureVideoPlayer(context, this, this, eventDispatcher,
                        session.viewOptions, session.creative.textureOptions, textureView);

        // branch on the ordinal of the player type
        switch (session.playerType.ordinal()) {
            // Ordinal 3 passes the movie location and movie options instead of the cached asset.
            case 3: {
                return new HandlerThreadCachedMoviePlayer(context,
                        config.cachedPlayerConfig,
                        textureView,
                        defaultPlayer,
                        this,
                        session.creative.movie.location,
                        session.creative.movieOptions,
                        config.logger);
            }

            case 2:
                {
                    // Ordinal 2 runs on the Looper of the configured player thread.
                    final Looper looper = config.playerThread.getLooper();

                    // If error happen during background thread creation, then fail ads creation
                    if (looper == null) {
                        throw new AdCreationException(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE, "");
                    }

                    return new PartialCacheMoviePlayer(
                            this,
                            movie,
                            session,
                            config.partialCacheConfig,
                            defaultPlayer,
                            textureView,
                            looper,
                            config.logger);
                }

            case 1: {
                // Ordinal 1 plays the cached asset and needs no extra thread.
                return new CachedMoviePlayer(
                        this,
                        movie,
                        defaultPlayer,
                        textureView,
                        config.logger);
            }

            case 4: {
                throw new AdCreationException(AdErrorCode.MOVIE_PLAYER_TYPE_NOT_AVAILABLE, "");
            }

            case 5: {
                throw new AdCreationException(AdErrorCode.MOVIE_PLAYER_TYPE_NOT_SUPPORTED, "");
            }

            default: {
                // unreachable
                throw new RuntimeException("Unreachable only for compiler.");
            }
        }
    }

    @Override
    public int getPositionMs() {
        return moviePlayer.getPositionMs();
    }


    @Override
    public int getDurationMs() {
        return session.creative.durationMs;
    }


    @Override
    public boolean isLoaded() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    @Override
    public boolean isCompleted() {
        return visible;
    }

    @Override
    public void setPaused(final boolean isPause) {
        if (visible == isPause) {
            return;
        }

        visible = isPause;
        moviePlayer.setMuted(isPause);
    }


    @Override
    public void startPlayback() {
        // Preparation starts only from IDLE. Any later call returns without touching the player.
        if (state != PlayerState.IDLE) {
            String.format("prepareAsync already called, skip: %s", state);
            return;
        }

        state = PlayerState.PREPARING;
        moviePlayer.prepare();
    }

    @Override
    public void stop() {
        // Seeking to the start leads to PREPARED_FOR_REPLAY in onMoviePlayerPrepared. A later
        // resume then restarts playback, and suspended is cleared so it can do so.
        state = PlayerState.PREPARING_FOR_REPLAY;
        suspended = false;
        moviePlayer.seekToStart();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Losing activity, for example through WindowFocusListener when focus is lost, releases
        // the player's resources.
        if (!active) {
            moviePlayer.releaseResources();
        }
    }

    /**
     * 表示状態に応じて再生・一時停止を切り替える
     */
    @Override
    public void resume() {
        // With a threshold of 0 or less, any visible fraction counts as viewable. Otherwise the
        // threshold is capped at 0.99. For example, a threshold of 1.0 with viewability 0.995
        // counts as viewable, and a threshold of 0.5 with viewability 0.4 does not.
        final double threshold = session.creative.viewabilityThreshold;
        final double viewability = getViewability();
        final boolean isViewable =
            threshold <= 0.0 ? viewability > 0.0 : viewability >= Math.min(threshold, 0.99);
        final boolean resumable = isViewable && !suspended;

        // Only one transition applies per call: PLAYING to PAUSED when the ad is not resumable,
        // or, when it is resumable, FIRST_FRAME_RENDERED, PAUSED or PREPARED_FOR_REPLAY to
        // PLAYING.
        if (PlayerState.PLAYING == this.state && !resumable) {
            this.state = PlayerState.PAUSED;
            this.moviePlayer.pause();
        }
        else if (PlayerState.FIRST_FRAME_RENDERED == this.state && resumable) {
            // The first start after preparation posts the start notification and begins media
            // measurement. It sends no beacon.
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
            AdController controller = (AdController) lifecycle;
            // If the controller's session has gone, playback has already started, but the
            // controller gets an error with position 0.
            AdSession currentSession = controller.sessionRef.get();
            if (currentSession == null) {
                controller.onError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            } else {
                AdCallback callback = controller.callback;
                callback.handler.post(new NotifyStartTask(callback));
                if (currentSession.measurement != null) {
                    // Measurement takes the duration in seconds and a volume of 1 or 0. For
                    // example, 15000 ms becomes 15.0 seconds, with volume 0 when sound is
                    // disabled.
                    float durationSec = currentSession.creative.durationMs.intValue() / 1000.0F;
                    float volume = controller.isSoundEnabled() ? 1.0F : 0.0F;
                    MeasurementSession measurement = currentSession.measurement;
                    Object mediaEvents = measurement.mediaEvents;
                    if (mediaEvents != null) {
                        InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_START, void.class, mediaEvents, durationSec, volume);
                        if (!result.success) {
                            MeasurementErrors.report(measurement.errorListener, result.error);
                        }
                    }
                }
            }
        }
        else if (PlayerState.PAUSED == this.state && resumable) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
            // The resume beacon and error report use the position read right after start.
            int position = moviePlayer.getPositionMs();
            AdController controller = (AdController) lifecycle;
            AdSession currentSession = controller.sessionRef.get();
            if (currentSession == null) {
                controller.onError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), position);
            } else {
                controller.sendBeacon(controller.createBeacon(9, position));
                controller.fireEvent(EventType.RESUME);
                AdCallback callback = controller.callback;
                callback.handler.post(new NotifyResumeTask(callback));
                MeasurementSession measurement = currentSession.measurement;
                if (measurement != null) {
                    Object mediaEvents = measurement.mediaEvents;
                    if (mediaEvents != null) {
                        InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_RESUME, void.class, mediaEvents);
                        if (!result.success) {
                            MeasurementErrors.report(measurement.errorListener, result.error);
                        }
                    }
                }
            }
        }
        else if (PlayerState.PREPARED_FOR_REPLAY == this.state && resumable) {
            // Replays restart silently, with no beacon, event or notification.
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
        }

        ((AdController) lifecycle).updateViewability(System.currentTimeMillis(), viewability);

        // After the controller has recorded the viewability sample, the code below runs on each
        // call while the ad is PLAYING. It advances the time-based tracking rules and the progress
        // displays.
        if (this.state == PlayerState.PLAYING) {
            int position = moviePlayer.getPositionMs();
            AdController controller = (AdController) lifecycle;
            AdSession currentSession = controller.sessionRef.get();
            if (currentSession == null) {
                controller.onError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), position);
            } else {
                ViewabilityTracker tracker = controller.tracker;
                long positionMs = position;
                for (ViewabilityItem item : tracker.items) {
                    if (!item.fired) {
                        TrackingRule rule = item.rule;
                        // Only rules of kind 1 depend on playback time. Other kinds are left to
                        // other code.
                        if (rule.kind != 1) {
                            continue;
                        }
                        // Mode 3 rules fire as soon as the playback position itself passes the
                        // threshold, with no accumulation.
                        if (rule.mode == 3) {
                            if (positionMs >= rule.thresholdMs) {
                                item.fired = true;
                                item.listener.onReached(positionMs, rule);
                            }
                            continue;
                        }
                        // accumulate the played time since the last update
                        if (item.tracking) {
                            long lastPosition = item.lastPositionMs;
                            // Other modes add the time played since the last sample. For example,
                            // a last position of 2000 ms and a current position of 2500 ms add 500
                            // ms. If the position moved backwards, as after a seek to the start,
                            // nothing is added.
                            if (positionMs >= lastPosition) {
                                item.accumulatedMs += positionMs - lastPosition;
                            } else {
                                item.tracking = true;
                            }
                        } else {
                            // The first sample after tracking was off only records a baseline
                            // position, so paused or stalled time is never counted.
                            item.tracking = true;
                        }
                        long accumulated = item.accumulatedMs;
                        if (accumulated >= rule.thresholdMs) {
                            item.fired = true;
                            item.listener.onReached(accumulated, rule);
                        }
                        // The baseline is updated even when the item fires in this pass.
                        item.lastPositionMs = positionMs;
                    }
                }
                // The reported progress is capped at the duration. For example, a position of
                // 15200 ms with a 15000 ms duration reports 15000.
                int min = Math.min(position, currentSession.creative.durationMs.intValue());
                AdFrameView frameView = controller.frameView;
                if (frameView != null) {
                    frameView.onProgress(min, currentSession.creative.durationMs.intValue());
                }
                FullscreenAdLayout fullscreenLayout = controller.fullscreenLayout;
                if (fullscreenLayout != null) {
                    fullscreenLayout.onProgress(min, currentSession.creative.durationMs.intValue());
                }
            }
        }
    }

    @Override
    public void removeAttachObserver() {
        super.removeAttachObserver();
        moviePlayer.releaseResources();
    }

    public void onMoviePlayerPrepared() {
        // A prepared callback in any other state is ignored, so the controller is not told again.
        if (state == PlayerState.PREPARING) {
            state = PlayerState.FIRST_FRAME_RENDERED;
        }
        else if (state == PlayerState.PREPARING_FOR_REPLAY) {
            state = PlayerState.PREPARED_FOR_REPLAY;
        }
        else {
            String.format("onMoviePlayerPrepare unexpected state: %s", state);
            return;
        }

        // Mute is applied again after each preparation, since a new or rewound player may not keep
        // the earlier setting.
        moviePlayer.setMuted(visible);
        ((AdController) lifecycle).onPrepared();
        // Calling resume here starts playback at once if the ad is viewable and not suspended.
        // Otherwise the player waits in its prepared state.
        resume();
    }

    public void onMoviePlayerComplete() {
        // Completion counts only from PLAYING. This keeps the view-through work from running
        // twice.
        if (state != PlayerState.PLAYING) {
            String.format("onMoviePlayerComplete unexpected state: %s", state);
            return;
        }

        // change state
        state = PlayerState.PLAYBACK_COMPLETED;

        int position = moviePlayer.getPositionMs();
        AdController controller = (AdController) lifecycle;
        AdSession currentSession = controller.sessionRef.get();
        if (currentSession == null) {
            controller.onError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), position);
            return;
        }

        ViewabilityTracker tracker = controller.tracker;
        long positionMs = position;
        // On completion, every unfired kind 1 mode 3 item fires with the final position, even if
        // it is below the item's threshold. In that case only a warning is logged.
        for (ViewabilityItem item : tracker.items) {
            if (!item.fired) {
                TrackingRule rule = item.rule;
                if (rule.kind != 1 || rule.mode != 3) {
                    continue;
                }
                if (positionMs < rule.thresholdMs) {
                    String message = String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                            item.creative.getCcid(), item.rule.thresholdMs, positionMs);
                    ErrorReporter.logWarning(message);
                }
                item.fired = true;
                item.listener.onReached(positionMs, item.rule);
            }
        }

        // The viewThroughSent flag on the controller ensures the view-through beacon and VT_100
        // event go out at most once, even across replays.
        if (!controller.viewThroughSent) {
            controller.viewThroughSent = true;
            controller.sendBeacon(controller.createBeacon(2, positionMs));
            controller.fireEvent(EventType.VT_100);
        }

        // In fullscreen, the current views are cleared and a fresh EndCardView is built with the
        // completion orientation. The activity's orientation is set to match before the card is
        // shown through the layout's handler.
        FullscreenAdLayout fullscreenLayout = controller.fullscreenLayout;
        if (fullscreenLayout != null) {
            fullscreenLayout.container.removeAllViews();
            EndCardView endCardView = fullscreenLayout.endCardView;
            if (endCardView != null) {
                endCardView.contentContainer.removeAllViews();
                fullscreenLayout.endCardView.removeAllViews();
                fullscreenLayout.endCardView = null;
            }
            ViewGroup completionView = fullscreenLayout.completionView;
            if (completionView != null) {
                completionView.removeAllViews();
            }
            EndCardView newView = new EndCardView(fullscreenLayout.activity, fullscreenLayout.settings,
                    fullscreenLayout.adSession, fullscreenLayout.adCreative, fullscreenLayout,
                    new EndCardView.Config(fullscreenLayout.spec.completion.orientation),
                    fullscreenLayout.resources, fullscreenLayout.eventSink, fullscreenLayout,
                    fullscreenLayout.listener);
            fullscreenLayout.completionView = newView;
            int orientation = OrientationHelper.resolve(newView.activity, newView.config.orientation);
            fullscreenLayout.activity.setRequestedOrientation(orientation);
            fullscreenLayout.handler.post(new ShowEndCardTask(fullscreenLayout));
        }

        AdCallback callback = controller.callback;
        callback.handler.post(new NotifyViewThroughTask(callback));

        // The session is read again here, and the layout chosen for the display orientation
        // supplies the completion action. Without a layout or an onComplete spec, the action
        // defaults to 1.
        AdSession latestSession = controller.sessionRef.get();
        LayoutSpec layoutSpec;
        if (latestSession == null) {
            layoutSpec = null;
        } else {
            layoutSpec = CreativeInfo.selectLayout(latestSession.creative, controller.display.orientation);
        }
        CompletionSpec completion;
        int action;
        if (layoutSpec != null && (completion = layoutSpec.onComplete) != null) {
            action = completion.action;
        } else {
            action = 1;
        }
        // Mapped ordinal 1 finishes playback with true and ordinal 2 with false. Any other ordinal
        // leaves playback as it is.
        int actionOrdinal = CompletionAction.ordinalOf(action);
        if (actionOrdinal != 1) {
            if (actionOrdinal == 2) {
                controller.finishPlayback(position, false);
            }
        } else {
            controller.finishPlayback(position, true);
        }

        AdFrameView frameView = controller.frameView;
        if (frameView != null) {
            BaseAdView adView = frameView.adView;
            if (adView != null) {
                // The frame view is redrawn at the full duration so it shows the finished state.
                frameView.render(adView.getDurationMs(), frameView.getWidth(), frameView.getHeight());
            }
        }

        // Measurement uses the session read at the start of completion, which was checked to be
        // non-null there.
        MeasurementSession measurement = currentSession.measurement;
        if (measurement != null) {
            Object mediaEvents = measurement.mediaEvents;
            if (mediaEvents != null) {
                InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_COMPLETE, void.class, mediaEvents);
                if (!result.success) {
                    MeasurementErrors.report(measurement.errorListener, result.error);
                }
            }
        }
    }

    @Override
    public void release() {
        // The flag is flipped under stateLock, and resume is posted to the view's handler so the
        // new value takes effect on that thread.
        synchronized (stateLock) {
            suspended = !suspended;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                resume();
            }
        });
    }


    /**
     * Called when the player recovers from a stall. If there is no session, nothing is reported
     * and no error is raised.
     */
    public void onResumed(VideoPlayer videoPlayer) {
        final int position = videoPlayer.getPositionMs();
        AdController controller = (AdController) lifecycle;
        AdSession currentSession = controller.getSession();
        if (currentSession != null) {
            controller.sendBeacon(controller.createBeacon(19, position));
            AdCallback callback = controller.callback;
            callback.handler.post(new NotifyRecoverTask(callback));
            MeasurementSession measurement = currentSession.measurement;
            if (measurement != null) {
                Object mediaEvents = measurement.mediaEvents;
                if (mediaEvents != null) {
                    InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_BUFFER_FINISH, void.class, mediaEvents);
                    if (!result.success) {
                        MeasurementErrors.report(measurement.errorListener, result.error);
                    }
                }
            }
        }
    }

    public void onPausedByPlayer(VideoPlayer videoPlayer) {
        final int position = videoPlayer.getPositionMs();
        AdController controller = (AdController) lifecycle;
        // Tracking stops on pause. Mode 2 items also lose their accumulated time, so they need
        // that amount of unbroken playback. Other modes keep their total and continue from a new
        // baseline.
        for (ViewabilityItem item : controller.tracker.items) {
            if (!item.fired) {
                TrackingRule rule = item.rule;
                if (rule.kind != 1 || !item.tracking) {
                    continue;
                }
                if (rule.mode == 2) {
                    item.accumulatedMs = 0L;
                }
                item.tracking = false;
            }
        }
        AdSession currentSession = controller.sessionRef.get();
        if (currentSession == null) {
            // Unlike onResumed and onStalled, a missing session here is reported to the controller
            // as an error with the current position.
            controller.onError(new AdError2(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), position);
        } else {
            controller.sendBeacon(controller.createBeacon(8, position));
            controller.fireEvent(EventType.PAUSE);
            AdCallback callback = controller.callback;
            callback.handler.post(new NotifyPauseTask(callback));
            MeasurementSession measurement = currentSession.measurement;
            if (measurement != null) {
                Object mediaEvents = measurement.mediaEvents;
                if (mediaEvents != null) {
                    InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_PAUSE, void.class, mediaEvents);
                    if (!result.success) {
                        MeasurementErrors.report(measurement.errorListener, result.error);
                    }
                }
            }
        }
    }

    public void onStalled(VideoPlayer videoPlayer) {
        final int position = videoPlayer.getPositionMs();
        AdController controller = (AdController) lifecycle;
        // Same tracking reset as on pause: the stall gap is not counted, and mode 2 progress
        // starts over.
        for (ViewabilityItem item : controller.tracker.items) {
            if (!item.fired) {
                TrackingRule rule = item.rule;
                if (rule.kind != 1 || !item.tracking) {
                    continue;
                }
                if (rule.mode == 2) {
                    item.accumulatedMs = 0L;
                }
                item.tracking = false;
            }
        }
        AdSession currentSession = controller.getSession();
        if (currentSession != null) {
            controller.sendBeacon(controller.createBeacon(18, position));
            AdCallback callback = controller.callback;
            callback.handler.post(new NotifyStallTask(callback));
            MeasurementSession measurement = currentSession.measurement;
            if (measurement != null) {
                Object mediaEvents = measurement.mediaEvents;
                if (mediaEvents != null) {
                    InvokeResult result = ReflectiveInvoker.invoke(ReflectiveInvoker.METHOD_BUFFER_START, void.class, mediaEvents);
                    if (!result.success) {
                        MeasurementErrors.report(measurement.errorListener, result.error);
                    }
                }
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Exceptions here are caught and reported so detaching from the window does not crash.
            moviePlayer.releaseResources();
        }
        catch (Throwable e) {
            // suppressing any exception to avoid crash
            AdErrorReporter.report(e);
        }
    }


    public void onError(AdError2 error) {
        try {
            // Error codes flagged clearsCache remove the cached campaign for this movie, so it is
            // not reused.
            if (error.code.clearsCache) {
                campaignStore.removeCampaign(session.creative.movie);
            }

            // The ERROR state is not one that startPlayback, resume or onMoviePlayerPrepared act
            // on, so playback stays stopped. The controller still receives the error and the
            // current position.
            state = PlayerState.ERROR;
            ((AdController) lifecycle).onError(error, moviePlayer.getPositionMs());
        }
        catch (Throwable t) {
            // Suppress exception when it occurs during error handling
            AdErrorReporter.report(t);
        }
    }
}
