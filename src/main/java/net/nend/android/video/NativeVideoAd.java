package net.nend.android.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.View;

import ads.loader.AdContainer;
import ads.loader.VideoPlayer;
import ads.loader.VideoPlayer.PlayerState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import util.DeviceIds;
import util.DownloadManager;
import util.ErrorLogger;
import util.UrlOpener;

import media.VideoEventListener;
import media.VideoView;

import net.nend.android.NativeVideo;
import net.nend.android.NendAdNative;
import net.nend.android.internal.ui.activities.formats.FullscreenVideoPlayingActivity;
import net.nend.android.video2.AdData;
import reporting.ErrorReporter;
import vast.ErrorCodes;
import vast.ErrorMessages;

/**
 * Native video ad whose tracking progress is held as the VideoPlayer state, so each impression,
 * view, click and completion step depends on the ones before it.
 */
public class NativeVideoAd implements Parcelable, NativeVideo, ErrorReporter.ErrorListener {

  private AdData adInfo;
  private final Placement format;
  private WeakReference<Context> contextRef = new WeakReference<>(null);
  private WeakReference<AdContainer> adViewRef = new WeakReference<>(null);
  private int position;
  private final VideoPlayer player;
  private boolean muted;
  Set<Callback> callbacks = new HashSet<>();
  private NendAdNative nativeAd;

  public static final Creator<NativeVideo> CREATOR = new Creator<NativeVideo>() {
    @Override
    public NativeVideo createFromParcel(Parcel parcel) {
      return new NativeVideoAd(parcel);
    }

    @Override
    public NativeVideo[] newArray(int size) {
      return new NativeVideo[size];
    }
  };

  private final int spotId;
  private ArrayList clickableViews;
  /**
   * The parcel stores format.ordinal() and reads it back as an index into this list, so the
   * entries must stay in the same order as the Placement constants.
   */
  private static final ArrayList supportedFormats = new ArrayList() {{
    add(Placement.FullScreen);
    add(Placement.LP);
  }};

  /**
   * Constructor using Builder.
   *
   * @param builder the builder helper
   */
  NativeVideoAd(Builder builder) {
    this.adInfo = builder.adInfo;
    this.format = builder.format;
    this.nativeAd = builder.nativeAd;
    this.spotId = builder.spotId;
    this.thumbnail = builder.thumbnail;
    this.player = new VideoPlayer();
  }

  /**
   * Reads must follow the order used in writeToParcel: ad data, format, position, player state,
   * spot id. Callbacks, mute flag, context, clickable views, thumbnail and nativeAd are not
   * restored.
   */
  private NativeVideoAd(Parcel parcel) {
    // API 33 adds the typed readParcelable overload; older releases only have the class-loader
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.adInfo = parcel.readParcelable(AdData.class.getClassLoader(), AdData.class);
    } else {
      this.adInfo = parcel.readParcelable(AdData.class.getClassLoader());
    }
    this.format = (Placement) supportedFormats.get(parcel.readInt());
    this.position = parcel.readInt();
    // The state was written as getPlayerState().ordinal(), so it is looked up by that index.
    this.player = new VideoPlayer((PlayerState) VideoPlayer.STATES.get(parcel.readInt()));
    this.spotId = parcel.readInt();
  }

  /**
   * Set ad container reference for this video
   *
   * @param adViewRef AdContainer's WeakReference
   */
  public void setAdViewRef(WeakReference<AdContainer> adViewRef) {
    this.adViewRef = adViewRef;
  }

  VideoPlayer.PlayerState getPlayerState() {
    // A missing player counts as STANDBY, so nothing is treated as tracked.
    return player == null ? PlayerState.STANDBY : player.getState();
  }

  private Bitmap thumbnail;

  private void activate(Context context) {
    // The impression is tracked only from STANDBY; any later call only logs.
    if (getPlayerState() == PlayerState.STANDBY) {
      player.track(context, this.adInfo.impressionUrl, PlayerState.IMPRESSION);
    } else {
      ErrorLogger.info("This NendAdNativeVideo has been activated.");
    }
  }

  /**
   * Check if the impression of this ad has been tracked
   *
   * @return true if the impression has been tracked and the ad data is still held, otherwise false.
   */
  private boolean isActivated() {
    // Depends on PlayerState declaration order: every state declared at or after IMPRESSION counts
    // as activated.
    return getPlayerState().ordinal() >= PlayerState.IMPRESSION.ordinal() && adInfo != null;
  }

  private boolean isPlayerReady() {
    return player != null && player.isReady();
  }

  /**
   * Notify ad's viewed location for view tracking
   *
   * @param context Context of the view
   */
  void notifyViewed(Context context) {
    if (!isActivated()) {
      ErrorLogger.info("NendAdNativeVideo is not activated yet...");
      return;
    }
    player.track(context, getAdInfo().viewTrackingUrl, PlayerState.VIEWED);
  }

  /**
   * Check whether this ad still holds its ad data or not.
   *
   * @return true if the ad data is held.
   */
  @Override
  public boolean isBound() {
    return adInfo != null;
  }

  AdData getAdInfo() {
    return adInfo;
  }

  Placement getFormat() {
    return format;
  }

  public String getTitle() {
    return adInfo.title;
  }

  @Override
  public String getDestination() {
    // Returns an empty string once deactivate has cleared the ad data; the other getters need the
    // ad to be bound.
    return adInfo != null ? adInfo.destinationUrl : "";
  }

  @Override
  public String getImageUrl() {
    return adInfo.imageUrl;
  }

  @Override
  public String getIconUrl() {
    return adInfo.iconUrl;
  }

  @Override
  public int getAdType() {
    return adInfo.adType;
  }

  @Override
  public void setClickableViews(ArrayList views) {
    // The list is copied, so later changes to the caller's list do not affect which listeners
    // removeClickListeners clears. Every entry that is not a VideoView must be a View, otherwise
    // the cast fails.
    clickableViews = new ArrayList(views);
    for (Object view : clickableViews) {
      if (view instanceof VideoView) {
        continue;
      }
      ((View) view).setOnClickListener(clickedView -> onViewClicked(clickedView));
    }
  }

  /**
   * Open webpage with action
   *
   */
  private void onViewClicked(View view) {
    // The context comes from a weak reference and is null if setContextRef was never called or the
    // context was collected.
    openUrl(contextRef.get(), getClickUrl());
  }

  /**
   * Notify clicked event and open the url
   *
   * @param context context of the view.
   */
  void openUrl(Context context, String url) {
    if (!isActivated()) {
      ErrorLogger.info("NendAdNativeVideo is not activated yet...");
      return;
    }
    // The click is tracked before the URL opens; neither happens before the impression.
    notifyClicked(context);
    UrlOpener.open(context, url);

  }

  private void openTrackedUrl(Context context, String url, Exception e) {
    UrlOpener.open(context,
            String.format(Locale.ROOT, "%s?uid=%s&spot=%d&gaid=%s",
                    this.adInfo.sdkErrorUrl, DeviceIds.getUid(context), spotId, url));
  }

  String getClickUrl() {
    return adInfo.clickUrl;
  }

  /**
   * Notify clicked event for click tracking
   *
   * @param context context of the view.
   */
  private void notifyClicked(Context context) {
    player.track(context, this.adInfo.clickTrackingUrl, PlayerState.CLICKED);
  }

  /**
   * Setter for Current position of video
   *
   * @param position current video
   */
  void setPosition(int position) {
    this.position = position;
  }

  /**
   * Getter for Current position of video
   *
   * @return int
   */
  int getPosition() {
    return position;
  }

  /**
   * Release Click Event
   */
  public void removeClickListeners() {
    if (clickableViews != null) {
      for (Object viewObj : clickableViews) {
        if (viewObj instanceof VideoView) {
          continue;
        }
        ((View) viewObj).setOnClickListener(null);
      }
      clickableViews.clear();
    }
  }

  /**
   * On Play started event
   *
   * @param position current position of the video
   * @param duration duration of the video
   * @param event    listener to notify, may be null
   */
  void onPlayStarted(int position, int duration, VideoView videoView,
                     VideoEventListener event) {
    // The impression is tracked before the listener hears about the start.
    ensureImpression(position, duration);
    if (event != null) {
      boolean playerMuted = videoView.muted;
      event.onStartPlay(videoView);
    }
  }

  /**
   * Track the impression if it has not been tracked yet
   *
   * @param position current position of the video.
   */
  void ensureImpression(int position, int duration) {
    // The impression is tracked only while the state is still before IMPRESSION, using the context
    // held in contextRef.
    if (getPlayerState().ordinal() < PlayerState.IMPRESSION.ordinal()) {
      activate(contextRef.get());
    }
  }

  /**
   * Update current progress
   *
   * @param progress current progress
   * @param interval interval for update progress
   */
  void updateProgress(Context context, int progress, int interval) {
    // The stored position is the progress minus the interval, e.g. progress 5000 and interval 1000
    // store 4000.
    setPosition(progress - interval);
    if (isPlayable(getPosition(), false)) {
      notifyViewed(context);
    }
  }

  /**
   * On Play Finished event
   *
   * @param position         position where the video stopped
   * @param playedCompletely whether the video played to the end
   * @param event            listener to notify, may be null
   */
  void onPlayFinished(Context context, int position, boolean playedCompletely,
                      VideoView videoView,
                      VideoEventListener event, boolean wasMuted) {
    // View tracking is checked against the stop position before it is stored; completion is
    // tracked afterwards.
    if (isPlayable(position, playedCompletely)) {
      notifyViewed(context);
    }
    setPosition(position);
    notifyCompleted(context, playedCompletely);
    if (event != null) {
      if (playedCompletely) {
        event.onCompletePlay(videoView);
      } else {
        event.onStopPlay(videoView);
      }
    }
  }

  void openFullscreenPlayer(Context context, ResultReceiver receiver) {
    Intent intent = new Intent(context, FullscreenVideoPlayingActivity.class);
    // The current position and mute flag are passed so the fullscreen player starts from the same
    // state.
    intent.putExtras(FullscreenVideoPlayingActivity.createBundle(position, adInfo, muted, receiver));
    // Only an Activity can take a transition override; any other context needs
    // FLAG_ACTIVITY_NEW_TASK to start an activity.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      activity.startActivity(intent);
      // API 34 replaces overridePendingTransition with overrideActivityTransition.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out);
      } else {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
    } else {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  /**
   * Check if this ad is playable
   *
   * @return true if playable, otherwise false
   */
  boolean isPlayable(int position, boolean playedCompletely) {
    return VideoPlayer
            .checkPlayable(this.adInfo, isPlayerReady(), position, playedCompletely);
  }

  /**
   * Notify video playing status for view completion tracking
   *
   * @param context           Context of the view
   * @param playedCompletely  Whether the video played completely or not
   */
  void notifyCompleted(Context context, boolean playedCompletely) {
    if (!isActivated()) {
      ErrorLogger.info("NendAdNativeVideo is not activated yet...");
      return;
    }
    // Both a complete play and a skipped play move the state to COMPLETED; only the tracking URL
    // differs.
    if (playedCompletely) {
      player.track(context, adInfo.completeTrackingUrl, PlayerState.COMPLETED);
    } else {
      player.track(context, adInfo.skipTrackingUrl, PlayerState.COMPLETED);
    }
  }

  @Override
  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public void setContextRef(WeakReference<Context> contextRef) {
    this.contextRef = contextRef;
  }

  @Override
  public void deactivate() {
    // Callbacks are released and then cleared, so a repeated deactivate does not release them
    // again.
    for (Callback callback : callbacks) {
      callback.release();
    }
    callbacks.clear();
    // nativeAd is cleared only when the ad data is already gone, for example on a second
    // deactivate.
    if (this.isBound()) {
      AdContainer adContainer = adViewRef.get();
      if (adContainer != null) {
        adContainer.remove(this.adInfo);
      }
      adInfo = null;
      thumbnail = null;
    } else {
      nativeAd = null;
    }
    removeClickListeners();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeParcelable(adInfo, 0);
    // The write order must match the Parcel constructor.
    parcel.writeInt(format.ordinal());
    parcel.writeInt(position);
    parcel.writeInt(getPlayerState().ordinal());
    parcel.writeInt(spotId);
  }

  /**
   * The error is always logged, reported and passed to the listener. The error tracking URL is
   * sent only when a context is available and the ad data is bound.
   */
  void handleMediaError(int errorCode, String errorMessage, VideoEventListener listener) {
    String message = "mediaProcessOnError code:" + errorCode + ",message:" + errorMessage;
    Context context = contextRef.get();
    ErrorLogger.error(message);
    ErrorReporter errorReporter = ErrorReporter.getInstance();
    errorReporter.addListener(this);
    errorReporter.report(context,
            errorReporter.buildError(message)
    );
    if (context != null && isBound()) {
      String url = ErrorCodes.format(ErrorCodes.Key.ERRORCODE, adInfo.errorTrackingUrl,
              Integer.toString(ErrorMessages.PROBLEM_DISPLAYING_MEDIAFILE.getCode()));
      player.track(context, url, PlayerState.ERROR);
    }
    if (listener != null) {
      listener.onError(errorCode, errorMessage);
    }
  }

  void addCallback(Callback callback) {
    callbacks.add(callback);
  }

  /**
   * Released once by deactivate, after which the set is emptied.
   */
  interface Callback {
    void release();
  }

  void downloadThumbnail(Context context) {
    DownloadManager.ImageRequest request = new DownloadManager.ImageRequest(context);
    DownloadManager.getInstance().load(request, (statusCode, error) -> {
      this.openTrackedUrl(context, (String) statusCode, error);
    });
  }

  public static final class Builder {
    private AdData adInfo;
    private NendAdNative nativeAd;
    private Placement format;
    private int spotId;
    private Bitmap thumbnail;

    public NativeVideo build() {
      return new NativeVideoAd(this);
    }

    public Builder setSpotId(int spotId) {
      this.spotId = spotId;
      return this;
    }

    public Builder setThumbnail(Bitmap thumbnail) {
      this.thumbnail = thumbnail;
      return this;
    }

    public Builder setNativeAd(NendAdNative nativeAd) {
      this.nativeAd = nativeAd;
      return this;
    }

    public Builder setFormat(Placement format) {
      this.format = format;
      return this;
    }

    public Builder setAdInfo(AdData adInfo) {
      this.adInfo = adInfo;
      return this;
    }
  }
}
