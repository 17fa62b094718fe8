package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * A banner of an appId. It loads when built and plays once its view is attached to a window.
 */
class AdfurikunBanner(activity: Activity?, private val appId: String?, width: Int, height: Int) {

    private var loadListener: AdfurikunBannerLoadListener? = null
    private var videoListener: AdfurikunBannerVideoListener? = null

    private val playOnAttach = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            mediator.play()
        }

        override fun onViewDetachedFromWindow(view: View) {}
    }

    init {
        // Before the mediator, which reads the SDK's context.
        AdfurikunSdk.init(activity)
    }

    private val mediator: BannerMediator = BannerMediator(appId, false, width, height, object : BannerMediator.Events {
        override fun onLoadFinish(info: AdfurikunNativeAdInfo?) {
            mediator.view?.let { view ->
                view.addOnAttachStateChangeListener(playOnAttach)
                if (view.isAttachedToWindow) mediator.play()
            }
            loadListener?.onBannerLoadFinish(info as? AdfurikunBannerAdInfo, appId)
        }

        override fun onLoadError(error: AdfurikunMovieError) {
            loadListener?.onBannerLoadError(error, appId)
        }

        override fun onPlayStart() {
            videoListener?.onBannerViewPlayStart(appId)
        }

        override fun onPlayFinish(isCompleted: Boolean) {
            videoListener?.onBannerViewPlayFinish(appId, isCompleted)
        }

        override fun onPlayFail(error: AdfurikunMovieError) {
            videoListener?.onBannerViewPlayFail(appId, error)
        }

        override fun onClick() {
            videoListener?.onBannerViewClicked(appId)
        }
    })

    init {
        // Posted, so the listeners set after construction hear the result.
        AdfurikunSdk.getMainThreadHandler()?.post { mediator.load() }
    }

    fun setAdfurikunBannerLoadListener(listener: AdfurikunBannerLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunBannerVideoListener(listener: AdfurikunBannerVideoListener?) {
        videoListener = listener
    }

    /** The loaded banner's view, null before a load and after a release. */
    fun getBannerView(): View? = mediator.view

    fun releaseBannerView() {
        mediator.view?.removeOnAttachStateChangeListener(playOnAttach)
        mediator.release()
    }

    fun pause() = mediator.pause()

    fun resume() = mediator.resume()

    /**
     * Stops loading and releases the banner, taking its view out of its parent; no event follows.
     * The view work runs on the main thread, after what was posted there before.
     */
    fun remove() {
        loadListener = null
        videoListener = null
        AdfurikunSdk.runOnMainThread {
            mediator.view?.removeOnAttachStateChangeListener(playOnAttach)
            mediator.destroy()
        }
    }
}
