/*
 * Holds an AdView built for an Activity and passes each query or command to it or its controller.
 * Construction, sound changes, show and loadAd report any Throwable to AdErrorReporter and then
 * rethrow it, so the caller still sees the failure.
 */
package ads.controller;

import android.app.Activity;

import ads.core.AdCallback;
import ads.session.AdSession;

/**
 * Activity上に表示する広告です
 */
public class ActivityAdView implements AdSlotHolder {

  public final AdView adView;

  /**
   * activityからアドビューを作成します
   */
  public ActivityAdView(Activity activity, String slotId) {
    try {
      // The AdCallback gets this wrapper, so callbacks can identify this holder as their source.
      this.adView = new AdView(activity, slotId, new AdCallback(this));
    } catch (Throwable t) {
      AdErrorReporter.report(t);
      throw t;
    }
  }

  /**
   * 広告枠IDを取得します
   */
  @Override
  public String getSlotId() {
    return adView.slot.slotId;
  }

  /**
   * CreativeTypeを取得します
   * @see CreativeType
   */
  @Override
  public CreativeType getCreativeType() {
    final AdSession session = adView.controller.getSession();
    // Before any session exists, the creative type is NOT_LOADED rather than null.
    return session != null ? session.creative.creativeType : CreativeType.NOT_LOADED;
  }

  /**
   * 動画の音声制御
   */
  @Override
  public void setSoundEnabled(final boolean enabled) {
    try {
      AdController controller = adView.controller;
      // The sound change runs later on the controller's handler thread, not on the caller's
      // thread.
      controller.handler.post(new AdRunnable(controller, enabled));
    } catch (Throwable t) {
      AdErrorReporter.report(t);
      throw t;
    }
  }

  /**
   * イベントリスナーのセット
   */
  public void setViewEventListener(AdEventListener listener) {
    // The listeners live in the controller's callback, so replacing one affects every later event
    // from that view.
    adView.controller.callback.eventListener.set(listener);
  }

  /**
   * ロードリスナーのセット
   */
  public void setLoadListener(AdLoadListener listener) {
    adView.controller.callback.loadListener.set(listener);
  }

  /**
   * 広告を表示
   */
  public boolean show(Activity activity) {
    try {
      return adView.show(activity);
    } catch (Throwable t) {
      AdErrorReporter.report(t);
      throw t;
    }
  }

  /**
   * 広告の状態を取得します
   */
  public AdState getState() {
    return adView.controller.getState();
  }

  public void loadAd() {
    try {
      adView.controller.loadAd();
    } catch (Throwable t) {
      AdErrorReporter.report(t);
      throw t;
    }
  }

}
