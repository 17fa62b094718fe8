/*
 * Callbacks for ad view events. Each method receives the AdSlotHolder the event belongs to.
 */
package ads.controller;

/**
 * 広告ビューのイベントを受け取るインターフェース
 */
public interface AdEventListener {

  void onFiveAdStart(AdSlotHolder player);

  void onFiveAdImpression(AdSlotHolder player);

  void onFiveAdClose(AdSlotHolder player);

  void onFiveAdClick(AdSlotHolder player);

  void onFiveAdPause(AdSlotHolder player);

  void onFiveAdResume(AdSlotHolder player);

  void onFiveAdViewThrough(AdSlotHolder player);

  /**
   * The only event that also carries an AdViewError describing the failure.
   */
  void onFiveAdViewError(AdSlotHolder player, AdViewError error);

  void onFiveAdStall(AdSlotHolder player);

  void onFiveAdRecover(AdSlotHolder player);

  void onFiveAdReplay(AdSlotHolder player);
}
