package ads.controller;

/**
 * AdViewにおいての状態管理
 */
public enum AdState {
  /**
   * 広告をロードしていない状態
   */
  NOT_LOADED,
  /**
   * 広告ロード中の状態
   */
  LOADING,
  /**
   * 広告が正しくロードできた状態
   */
  LOADED,
  /**
   * 広告の表示が閉じられた状態
   */
  CLOSED,
  /**
   * 広告のロードに失敗した状態
   */
  ERROR
}
