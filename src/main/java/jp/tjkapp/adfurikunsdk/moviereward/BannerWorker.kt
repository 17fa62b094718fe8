package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Rect
import android.os.SystemClock
import android.view.View

/**
 * Base of the banner and rectangle workers. A loaded banner "plays" from play(): a viewable
 * checker then reports the play start when at least half of its view is first on screen, and the
 * finish once it has stayed so for a second.
 */
abstract class BannerWorker : AdNetworkWorkerCommon() {

    abstract fun getNativeAdView(): View?

    /** The ad info of the last load. */
    internal var mLoadedAdInfo: AdfurikunNativeAdInfo? = null

    private var mIsRectangle = false
    private var mIsOnStage = false
    private var mMovieStarted = false
    private var mMovieFinished = false
    private var mViewableSince = 0L

    fun isRectangle(): Boolean = mIsRectangle

    /** Whether play() has put the loaded view on stage. */
    fun isPlaying(): Boolean = mIsOnStage

    fun setPlaying(onStage: Boolean) {
        mIsOnStage = onStage
    }

    internal fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, adType: Int, isRectangle: Boolean) {
        mIsRectangle = isRectangle
        init(adInfoDetail, mediator, adType)
    }

    fun notifyLoadSuccess(info: AdfurikunNativeAdInfo) {
        mLoadedAdInfo = info
        notifyLoaded()
    }

    fun notifyMovieStart() {
        notifyImpression()
        post { it.onStart(this) }
    }

    fun notifyMovieFinish(isCompleted: Boolean) {
        sendFinish(isCompleted)
        post { it.onFinish(this, isCompleted) }
    }

    fun notifyMovieFailed(error: AdfurikunMovieError) {
        sendPlayError(0, error.getErrorType().name)
        post { it.onFail(this, error) }
    }

    private val viewableCheck: Runnable = object : Runnable {
        override fun run() {
            val view = getNativeAdView() ?: return
            if (isViewable(view)) {
                if (!mMovieStarted) {
                    mMovieStarted = true
                    notifyMovieStart()
                }
                val now = SystemClock.uptimeMillis()
                if (mViewableSince == 0L) mViewableSince = now
                if (now - mViewableSince >= VIEWABLE_MS) {
                    mMovieFinished = true
                    notifyMovieFinish(true)
                    return
                }
            } else {
                mViewableSince = 0L
            }
            AdfurikunSdk.getMainThreadHandler()?.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private fun isViewable(view: View): Boolean {
        val area = view.width.toLong() * view.height
        val rect = Rect()
        return view.isAttachedToWindow && view.isShown && area > 0 && view.getGlobalVisibleRect(rect) &&
            rect.width().toLong() * rect.height() * 2 >= area
    }

    /**
     * Starts watching the view afresh.
     */
    fun createViewableChecker() {
        stopViewableChecker()
        mMovieStarted = false
        mMovieFinished = false
        mViewableSince = 0L
        AdfurikunSdk.getMainThreadHandler()?.post(viewableCheck)
    }

    private fun stopViewableChecker() {
        AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(viewableCheck)
    }

    override fun pause() {
        super.pause()
        stopViewableChecker()
        mViewableSince = 0L
    }

    override fun resume() {
        super.resume()
        if (mIsOnStage && !mMovieFinished) {
            stopViewableChecker()
            AdfurikunSdk.getMainThreadHandler()?.post(viewableCheck)
        }
    }

    override fun destroy() {
        stopViewableChecker()
        mIsOnStage = false
        mLoadedAdInfo = null
        super.destroy()
    }

    companion object {
        private const val CHECK_INTERVAL_MS = 200L
        private const val VIEWABLE_MS = 1000L

        /**
         * The "BannerWorker_<network>" of the key, or null when it is not in the app.
         */
        internal fun createWorker(adNetworkKey: String): BannerWorker? =
            createWorker("BannerWorker", adNetworkKey, BannerWorker::class.java)
    }
}
