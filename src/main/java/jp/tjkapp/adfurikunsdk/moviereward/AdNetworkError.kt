/*
 * Holds an ad network key with an optional error code and message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Code and message default to null when not passed.
 */
class AdNetworkError(val adNetworkKey: String,
                     val errorCode: Int? = null,
                     val errorMessage: String? = null)
