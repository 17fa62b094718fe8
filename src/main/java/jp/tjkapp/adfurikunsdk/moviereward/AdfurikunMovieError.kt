package jp.tjkapp.adfurikunsdk.moviereward

/**
 * An error reported to the app. The error code is the ordinal of the type, so the order of
 * MovieErrorType is fixed: native code receives these numbers.
 */
class AdfurikunMovieError @JvmOverloads constructor(
    private val errorType: MovieErrorType,
    val adNetworkErrorList: List<AdNetworkError>? = null
) {
    enum class MovieErrorType {
        LOADING,
        NO_AD,
        API_REQUEST_FAILURE,
        PLAYBACK_FREQUENCY_FAILURE,
        PLAYBACK_FREQUENCY_INTERVAL_FAILURE,
        PLAYER_ITEM_PLAY_FAILURE,
        OTHER_ERROR
    }

    fun getErrorType(): MovieErrorType = errorType

    fun getErrorCode(): Int = errorType.ordinal
}
