package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.view.ViewGroup

/**
 * The mediator of a banner or rectangle: keeps the loaded worker (a new one replaces it), lays its
 * view out at the asked size in px (0 = the network's size), and passes on its events.
 */
internal class BannerMediator(
    appId: String?,
    private val isRectangle: Boolean,
    private var width: Int,
    private var height: Int,
    private val events: Events
) : WaterfallMediator(appId, if (isRectangle) AD_TYPE_RECTANGLE else AD_TYPE_BANNER) {

    interface Events {
        fun onLoadFinish(info: AdfurikunNativeAdInfo?)
        fun onLoadError(error: AdfurikunMovieError)
        fun onPlayStart()
        fun onPlayFinish(isCompleted: Boolean)
        fun onPlayFail(error: AdfurikunMovieError)
        fun onClick()
    }

    var worker: BannerWorker? = null
        private set

    val view: View?
        get() = worker?.getNativeAdView()

    override fun setUpWorker(detail: AdInfoDetail): AdNetworkWorkerCommon? {
        val worker = BannerWorker.createWorker(detail.adNetworkKey) ?: return null
        if (!worker.isCheckParams(detail.convertParamToBundle())) return null
        worker.init(detail, this, if (isRectangle) AD_TYPE_RECTANGLE else AD_TYPE_BANNER, isRectangle)
        return worker
    }

    override fun onPrepared(worker: AdNetworkWorkerCommon) {
        val loaded = worker as BannerWorker
        release()
        this.worker = loaded
        layOut()
        events.onLoadFinish(loaded.mLoadedAdInfo)
    }

    override fun onPrepareFailed(error: AdfurikunMovieError) = events.onLoadError(error)

    override fun onStart(worker: AdNetworkWorkerCommon) = events.onPlayStart()

    override fun onFinish(worker: AdNetworkWorkerCommon, isCompleted: Boolean) = events.onPlayFinish(isCompleted)

    override fun onFail(worker: AdNetworkWorkerCommon, error: AdfurikunMovieError) = events.onPlayFail(error)

    override fun onClick(worker: AdNetworkWorkerCommon) = events.onClick()

    /**
     * Plays the loaded ad; without one the play fails.
     */
    fun play() {
        worker?.play() ?: events.onPlayFail(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
    }

    fun changeAdSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        layOut()
    }

    private fun layOut() {
        val view = view ?: return
        if (width <= 0 || height <= 0) return
        val params = view.layoutParams ?: ViewGroup.LayoutParams(width, height)
        params.width = width
        params.height = height
        view.layoutParams = params
    }

    fun pause() {
        worker?.pause()
    }

    fun resume() {
        worker?.resume()
    }

    /**
     * Lets go of the loaded ad and its view.
     */
    fun release() {
        worker?.destroy()
        worker = null
    }

    /**
     * Stops loading and lets go of the ad, taking its view out of its parent first.
     */
    override fun destroy() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        super.destroy()
        release()
    }
}
