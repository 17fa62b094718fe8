package ads.controller;

/**
 * 同期用データホルダー
 */
public final class SyncHolder {
  /**
   * ロック用Object
   */
  public final Object lock = new Object();

  /**
   * アドビュー
   */
  public final BaseAdView adView;

  /**
   * リスナーホルダー
   */
  public ListenerHolder listenerHolder;

  /**
   * @param adView アドビュー
   */
  public SyncHolder(BaseAdView adView) {
    // listenerHolder is not set here and stays null until assigned.
    this.adView = adView;
  }
}
