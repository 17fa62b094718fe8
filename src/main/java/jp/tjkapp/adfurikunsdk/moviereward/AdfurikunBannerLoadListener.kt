/*
 * AdfurikunBanner reports each load here with its appId; adInfo is null when the loaded info is no
 * AdfurikunBannerAdInfo.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Load results of an AdfurikunBanner.
 */
interface AdfurikunBannerLoadListener {
    fun onBannerLoadFinish(adInfo: AdfurikunBannerAdInfo?, appId: String?)
    fun onBannerLoadError(error: AdfurikunMovieError?, appId: String?)
}
