/*
 * Prepare results come with a nullable appId, play and close events with AppOpenAdData; failures
 * may carry a null error.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Events of an AdfurikunAppOpenAd.
 */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)
    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenAdData)
    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
    fun onAdClose(data: AppOpenAdData)
}
