/*
 * Wraps an AmoAd native video ad so that it fits the SDK's NativeAdWorker lifecycle. initWorker
 * reads the "sid" option and builds the loader. It also builds a main video view wired to a lazily
 * created playback listener. preload posts the load request to the main-thread handler, passing
 * that view plus lazily created failure and native listeners. Results come back only through those
 * listeners, which set isAdLoaded and report success or failure. isPrepared and setup then depend
 * on that flag, and destroy drops the loader and view, after which preload does nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.i_2

/**
 * adNetworkKey is returned as the network key and passed into every error and the native ad info
 * built here.
 */
class NativeAdWorker_AmoAd(private val adNetworkKey: String) : NativeAdWorker() {

    /**
     * Set only in initWorker from the "sid" option; when it is null or blank, preload silently
     * does nothing.
     */
    private var adSid: String? = null
    private var nativeAdLoader: i_2? = null
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    private var nativeListener: AMoAdNativeListener? = null
    private var failureListener: AMoAdNativeFailureListener? = null
    private var mainVideoListener: AMoAdNativeMainVideoView.Listener? = null
    /**
     * Turned true only by the first successful image callback and never set back to false in this
     * class, so later load callbacks are ignored once it is true.
     */
    private var isAdLoaded = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: AfiO init")

        // With no app context, nothing is set and no failure is reported, so nativeAdLoader stays
        // null and preload becomes a no-op.
        AdfurikunSdk.appContext?.let { context ->
            adSid = getOptions()?.getString("sid")

            if (adSid.isNullOrBlank()) {
                "${logPrefix()}: init is failed. sid is empty".also {
                    LogUtil.debug("adfurikun", it)
                    onInitFailed(it)
                }
            } else {
                // Any exception from the setup calls below is reported as an invalid sid rather
                // than being rethrown.
                try {
                    AdNetworkSetting.setAmoAd(mIsTestMode)
                    nativeAdLoader = i_2.g(context).apply {
                        this.h(adSid, true, true)
                    }
                    // The view's tag matches AMOAD_TAG, the tag passed with the load request in
                    // preloadOnHandler.
                    mainVideoView = AMoAdNativeMainVideoView(context).apply {
                        tag = "AMoAdNativeViewMainVideo"
                        setListener(getMainVideoListener())
                    }
                    mSdkVersion = "5.2.22"// @5.2.22
                    LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                } catch (e: Exception) {
                    "${logPrefix()}: init is failed. sid is invalid".also {
                        LogUtil.debug("adfurikun", it)
                        onInitFailed(it)
                    }
                }
            }
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun preload() {
        // Both a non-blank sid and a loader are required; if either is missing, no load is posted
        // and no failure is reported.
        adSid?.let { sid ->
            if (sid.isNotBlank()) {
                nativeAdLoader?.let { loader ->
                    AdfurikunSdk.mainThreadHandler?.post { preloadOnHandler(loader) }
                }
            }
        }
    }

    /**
     * Runs on the main thread via the posted runnable; super.preload runs before the load request
     * is issued with the shared view and listeners.
     */
    private fun preloadOnHandler(loader:i_2) {
        super.preload()

        loader.i(adSid, AMOAD_TAG, mainVideoView, getFailureListener(), getNativeListener(), null, null)
        loader.j(adSid, AMOAD_TAG)
    }

    /**
     * Created once and reused, so repeated preloads register the same listener instance.
     */
    private fun getFailureListener(): AMoAdNativeFailureListener {
        if (failureListener == null) {
            failureListener = AMoAdNativeFailureListener { _, _, _ ->
                LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeFailureListener.onFailure")
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }
        }

        return failureListener!!
    }

    private fun getNativeListener(): AMoAdNativeListener {
        if (nativeListener == null) {
            nativeListener = object :AMoAdNativeListener {
                override fun onClicked(sid: String, tag: String, templateView: View) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onClicked")
                    notifyClick()
                }

                override fun onIconReceived(sid: String, tag: String, templateView: View, status: AMoAdNativeListener.a_2) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onIconReceived")
                }

                override fun onImageReceived(sid: String, tag: String, templateView: View, status: AMoAdNativeListener.a_2) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onImageReceived : ${status.name}")
                    // Example: a first call with Success reports a Movie-type native ad and sets
                    // the flag to true. A first call with any other status reports failure and
                    // leaves the flag false, so a later call can still succeed.
                    if (!isAdLoaded) {
                        isAdLoaded =
                            when (status) {
                                AMoAdNativeListener.a_2.Success -> {
                                    notifyLoadSuccess(AdfurikunNativeAdInfo(this@NativeAdWorker_AmoAd, adNetworkKey, sid).apply {
                                        this.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                                    })
                                    true
                                }
                                else -> {
                                    sendLoadFail(adNetworkKey, errorMessage = status.name)
                                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = status.name))
                                    false
                                }
                            }
                    }
                }

                override fun onReceived(sid: String, tag: String, templateView: View, status: AMoAdNativeListener.a_2) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeListener.onReceived : ${status.name}")
                    // Only failures are reported here, while success is left to onImageReceived,
                    // so a Success status here reports nothing.
                    if (AMoAdNativeListener.a_2.Success != status) {
                        sendLoadFail(adNetworkKey, errorMessage = status.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = status.name))
                    }
                }
            }
        }

        return nativeListener!!
    }

    override fun getNativeAdView(): View? {
        return mainVideoView
    }

    private fun getMainVideoListener(): AMoAdNativeMainVideoView.Listener {
        if (mainVideoListener == null) {
            mainVideoListener = object : AMoAdNativeMainVideoView.Listener {
                override fun onStart(movieView: AMoAdNativeMainVideoView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onStart")
                    // mIsPlaying keeps repeated onStart callbacks from reporting the movie start
                    // more than once.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onComplete(movieView: AMoAdNativeMainVideoView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: AMoAdNativeMainVideoViewListener.onComplete")

                    // The finish is reported only once.
                    if (!isMovieFinished) {
                        notifyMovieFinish(true)
                        isMovieFinished = true
                    }
                }

                // A playback failure is reported through the load-failure path, carrying only the
                // network key and no status message.
                override fun onFailed(movieView: AMoAdNativeMainVideoView) {
                    LogUtil.debug("adfurikun", "${getAdNetworkKey()}: AMoAdNativeMainVideoViewListener.onComplete")
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }
            }
        }

        return mainVideoListener!!
    }

    override fun isPrepared(): Boolean {
        // Both the view and a successful image callback are needed; after destroy the null view
        // makes this false even if isAdLoaded is still true.
        val isPrepared = mainVideoView != null && isAdLoaded
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun setup(videoAdWidth: Int, videoAdHeight: Int) {
        // Sizing is skipped until the ad has loaded, whereas changeAdSize below applies the size
        // regardless of load state.
        if (isAdLoaded) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(videoAdWidth, videoAdHeight)
        }
    }

    override fun changeAdSize(videoAdWidth: Int, videoAdHeight: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(videoAdWidth, videoAdHeight)
    }

    override fun destroy() {
        // The base cleanup runs first, and then the view's children and listener are detached
        // before the references are dropped.
        super.destroy()

        nativeAdLoader = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }

    companion object {
        /**
         * Must stay equal to the view tag set in initWorker, because the same string is passed
         * with the load request.
         */
        private const val AMOAD_TAG = "AMoAdNativeViewMainVideo"
    }
}
