package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.view.View

/**
 * A rectangle of an appId, loaded and played on the app's call.
 */
class AdfurikunRectangle(activity: Activity?, private val appId: String?, width: Int, height: Int) {

    private var loadListener: AdfurikunRectangleLoadListener? = null
    private var videoListener: AdfurikunRectangleVideoListener? = null

    init {
        // Before the mediator, which reads the SDK's context.
        AdfurikunSdk.init(activity)
    }

    private val mediator: BannerMediator = BannerMediator(appId, true, width, height, object : BannerMediator.Events {
        override fun onLoadFinish(info: AdfurikunNativeAdInfo?) {
            loadListener?.onRectangleLoadFinish(info as? AdfurikunRectangleAdInfo, appId)
        }

        override fun onLoadError(error: AdfurikunMovieError) {
            loadListener?.onRectangleLoadError(error, appId)
        }

        override fun onPlayStart() {
            videoListener?.onRectangleViewPlayStart(appId)
        }

        override fun onPlayFinish(isCompleted: Boolean) {
            videoListener?.onRectangleViewPlayFinish(appId, isCompleted)
        }

        override fun onPlayFail(error: AdfurikunMovieError) {
            videoListener?.onRectangleViewPlayFail(appId, error)
        }

        override fun onClick() {
            videoListener?.onRectangleViewClicked(appId)
        }
    })

    fun setAdfurikunRectangleLoadListener(listener: AdfurikunRectangleLoadListener?) {
        loadListener = listener
    }

    fun setAdfurikunRectangleVideoListener(listener: AdfurikunRectangleVideoListener?) {
        videoListener = listener
    }

    fun load() = mediator.load()

    fun play() = mediator.play()

    /** The loaded rectangle's view, null before a load and after a release. */
    fun getRectangleView(): View? = mediator.view

    /** Sizes the view in px. */
    fun changeAdSize(width: Int, height: Int) = mediator.changeAdSize(width, height)

    fun releaseRectangleView() = mediator.release()

    fun pause() = mediator.pause()

    fun resume() = mediator.resume()

    /**
     * Stops loading and releases the rectangle, taking its view out of its parent; no event
     * follows. The view work runs on the main thread, after what was posted there before.
     */
    fun remove() {
        loadListener = null
        videoListener = null
        AdfurikunSdk.runOnMainThread(mediator::destroy)
    }
}
