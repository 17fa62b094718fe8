/*
 * Mutable holder filled field by field; until set, responseCode stays -1 and isSuccess, which
 * reads success, stays false.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The result of one GlossomAdsLoader request.
 */
class GlossomAdsResponse {
    var data: String? = null
    var responseCode: Int = -1
    var success: Boolean = false
    val isSuccess: Boolean
        get() = success
    var isTimeout: Boolean = false
    var requestUrl: String? = null
    var errorMessage: String? = null
}
