/*
 * Receives a rectangle's load outcome with its appId; adInfo is null for non-rectangle info.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Load results of an AdfurikunRectangle.
 */
interface AdfurikunRectangleLoadListener {
    fun onRectangleLoadFinish(adInfo: AdfurikunRectangleAdInfo?, appId: String?)
    fun onRectangleLoadError(error: AdfurikunMovieError?, appId: String?)
}
