/*
 * AdfurikunBanner forwards its mediator's play, click and failure events here with its appId;
 * isCompleteRead carries the mediator's completion flag.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Play events of an AdfurikunBanner.
 */
interface AdfurikunBannerVideoListener {
    fun onBannerViewPlayStart(appId: String?)
    fun onBannerViewPlayFinish(appId: String?, isCompleteRead: Boolean)
    fun onBannerViewPlayFail(appId: String?, error: AdfurikunMovieError?)
    fun onBannerViewClicked(appId: String?)
}
