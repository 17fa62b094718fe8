package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Base of the full-screen (reward and interstitial) network workers: the prepared, start, finish,
 * failed and close reports of one showing.
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {

    private var mIsNotified = false

    /** Whether the start of the current showing was reported. */
    fun isNotified(): Boolean = mIsNotified

    fun setNotified(notified: Boolean) {
        mIsNotified = notified
    }

    fun notifyPrepareSuccess() {
        notifyLoaded()
    }

    fun notifyStartPlaying() {
        notifyImpression()
        post { it.onStart(this) }
    }

    fun notifyFinishPlaying() {
        sendFinish(true)
        post { it.onFinish(this, true) }
    }

    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "") {
        mIsFailedPlaying = true
        sendPlayError(errorCode, errorMessage)
        val errors = listOf(AdNetworkError(adNetworkKey, errorCode, errorMessage))
        post { it.onFail(this, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, errors)) }
    }

    fun notifyAdClose() {
        AdfurikunEventTracker.sendVideoClose(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mediator?.mGetInfo, lookupId = mImpressionLookupId)
        post { it.onClose(this) }
    }

    /**
     * After the close: the worker may load again.
     */
    fun onPlayingEnded() {
        mIsPlaying = false
        mIsNotified = false
    }

    companion object {
        /**
         * The "AdNetworkWorker_<network>" of the key, or null when it is not in the app.
         */
        internal fun createWorker(adNetworkKey: String): AdNetworkWorker? =
            createWorker("AdNetworkWorker", adNetworkKey, AdNetworkWorker::class.java)
    }
}
