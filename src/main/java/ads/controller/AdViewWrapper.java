/*
 * Wraps a NativeAdView for use as an AdSlotHolder. Nearly every method passes straight through to
 * it, and registerClickViews attaches click handlers that use the view's controller and current
 * session.
 */
package ads.controller;

import android.content.Context;
import android.view.View;

import java.util.List;

import ads.core.AdCallback;
import ads.session.AdSession;

public class AdViewWrapper implements AdSlotHolder {
  /**
   * 広告ビュー
   */
  public final NativeAdView adView;

  /**
   * @param activity 呼び出し元を設定してください
   * @param slotId   広告枠IDを設定してください
   */
  public AdViewWrapper(Context activity, String slotId) {
    // With no retry count given, 0 is used.
    this(activity, slotId, 0);
  }

  /**
   * @param activity 呼び出し元を設定してください
   * @param slotId   広告枠IDを設定してください
   */
  public AdViewWrapper(Context activity, String slotId, int retryCount) {
    // This wrapper is passed to the AdCallback as the holder its callbacks report. The last
    // argument is always true here.
    this.adView = new NativeAdView(activity, slotId, new AdCallback(this), retryCount, true);
  }

  /**
   * CreativeTypeを取得します
   *
   * @see CreativeType
   */
  @Override
  public CreativeType getCreativeType() { return adView.getCreativeType(); }

  /**
   * 広告枠IDを取得します
   */
  @Override
  public String getSlotId() {
    return adView.getSlotId();
  }

  /**
   * 広告のViewを取得します
   */
  public View getAdView() {
    return adView;
  }

  /**
   * 広告の状態を取得します
   */
  public AdState getState() { return adView.getState(); }

  /**
   * 広告を取得します
   */
  public void loadAd() {
    adView.loadAd();
  }

  /**
   * 動画の音声制御
   */
  @Override
  public void setSoundEnabled(final boolean enabled) {
    adView.setSoundEnabled(enabled);
  }

  /**
   * イベントリスナーのセット
   */
  public void setViewEventListener(AdEventListener listener) {
    adView.setViewEventListener(listener);
  }

  /**
   * ロードリスナーのセット
   */
  public void setLoadListener(AdLoadListener listener) { adView.setLoadListener(listener); }


  public String getDescriptionText() {
    return adView.getDescriptionText();
  }


  public String getAdvertiserName() {
    return adView.getAdvertiserName();
  }


  public String getButtonText() {
    return adView.getButtonText();
  }

  /**
   * A null buttonView is skipped. clickBeaconTargets is iterated directly, so it must not be null,
   * and an empty list registers nothing.
   */
  public void registerClickViews(View clickableView, View buttonView, List<View> clickBeaconTargets) {
    // buttonViewのクリックリスナーのセット
    if (buttonView != null) {
      buttonView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The session is read at click time, so clicks before a load or after the session is
          // gone do nothing.
          final AdController controller = adView.adCore.controller;
          final AdSession session = controller.sessionRef.get();
          if (session == null) {
            return;
          }

          final String buttonLink = session.creative.buttonUrl;
          if (buttonLink != null) {
            // Only the button opens the creative's button URL, and only when that URL is set.
            controller.openUrl(buttonLink);
          }
        }
      });
    }

    // click_beacon_targetsのクリックリスナーのセット
    for (View target : clickBeaconTargets) {
      target.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Clicks on these targets only report the click to the controller. They open no URL
          // here.
          adView.adCore.controller.onAdClick();
        }
      });
    }
  }
}
