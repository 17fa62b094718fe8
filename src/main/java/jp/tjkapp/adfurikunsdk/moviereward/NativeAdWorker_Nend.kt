/*
 * Wraps the nend native video loader as a NativeAdWorker. initWorker reads the api key, spot id
 * and click option from mOptions and builds the loader. preload passes it videoLoaderCallback,
 * whose success stores nativeVideo and reports an AdfurikunNativeAdInfo. setup then builds a
 * NendAdNativeMediaView for that video, sized by calcAdSize, with any views given to
 * registerClickableViews and with mediaViewListener. That listener turns play start and completion
 * into single movie start and finish notifications. destroy deactivates the video and clears the
 * held references.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

open class NativeAdWorker_Nend(override val adNetworkKey: String) : NativeAdWorker() {

    override val adNetworkName get() = "Nend"
    override val nativeAdView: View?
        get() = mediaView

    /**
     * Applied only inside setup, so registerClickableViews must run before setup to take effect.
     */
    private var clickableViews: ArrayList<View>? = null
    private var spotId: String? = null
    /**
     * Built by initWorker; it is null before init and after destroy, which makes preload a no-op.
     */
    private var nativeVideoLoader: NendAdNativeVideoLoader? = null
    /**
     * Non-null means a video has loaded; it gates isPrepared, preload, setup, changeAdSize and the
     * failure report.
     */
    private var nativeVideo: NendAdNativeVideo? = null
    private var mediaView: NendAdNativeMediaView? = null

    override fun changeAdSize(width: Int, height: Int) {
        // Resizes only an existing media view; the video's t() value picks the 9:16 or 16:9 branch
        // of calcAdSize.
        nativeVideo?.let { video ->
            val (w, h) = calcAdSize(width, height, video.t())
            mediaView?.let { view ->
                val params = FrameLayout.LayoutParams(w, h, Gravity.CENTER)
                view.layoutParams = params
            }
        }
    }

    override fun destroy() {
        super.destroy()
        nativeVideo?.deactivate()
        nativeVideoLoader?.k()
        nativeVideo = null
        nativeVideoLoader = null
        mediaView = null
        clickableViews = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag()}: nend init")

        // With no app context, init returns silently without notifyInitFail.
        val context = AdfurikunSdk.getAppContext() ?: return
        val apiKey = mOptions?.getString("api_key")
        spotId = mOptions?.getString("adspot_id")

        // spotId is stored before this check, so a blank value stays in the field after a failed
        // init.
        if (apiKey.isNullOrBlank() || spotId.isNullOrBlank()) {
            val errorMsg = logTag() + ": init is failed. api_key or spot_id is empty"
            LogUtil.debug("adfurikun", errorMsg)
            notifyInitFail(errorMsg)
            return
        }

        val clickActionOption = mOptions?.getString("click_action")
        // Any click_action other than the string form of LP's f(), including a missing one,
        // selects FullScreen.
        val clickAction = if (clickActionOption == NendAdNativeVideo.VideoClickOption.LP.f().toString()) {
            NendAdNativeVideo.VideoClickOption.LP
        } else {
            NendAdNativeVideo.VideoClickOption.FullScreen
        }

        spotId?.let {
            // toInt requires the spot id to be numeric text; a non-numeric value throws here.
            nativeVideoLoader = NendAdNativeVideoLoader(context, it.toInt(), apiKey, clickAction)
        }
    }

    override fun isCheckParams(extras: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.NEND)
    }

    override fun isPrepared(): Boolean {
        return nativeVideo != null
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun preload() {
        // Once a video is held, preload does nothing until destroy clears it.
        if (nativeVideo == null) {
            super.preload()
            nativeVideoLoader?.j(videoLoaderCallback)
        }
    }

    fun registerClickableViews(views: ArrayList<View>?) {
        // The list is kept by reference and applied to the video only during setup.
        clickableViews = views
    }

    override fun setup(width: Int, height: Int) {
        val context = AdfurikunSdk.getAppContext() ?: return

        // Does nothing until a video has loaded; the new view replaces any previous mediaView.
        nativeVideo?.let { video ->
            val (w, h) = calcAdSize(width, height, video.t())
            val view = NendAdNativeMediaView(context)
            view.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER)
            view.setMedia(video)

            clickableViews?.let {
                video.u(it)
            }

            view.setMediaViewListener(mediaViewListener)

            mediaView = view
        }
    }

    // orientation 1 uses the 9:16 size, anything else 16:9
    private fun calcAdSize(width: Int, height: Int, orientation: Int): IntArray {
        return when(orientation) {
            1 -> Util.convertNativeAdSize9_16(width, height)
            else -> Util.convertNativeAdSize16_9(width, height)
        }
    }

    /**
     * Created on first read and kept, so the getter never returns null.
     */
    private var mediaViewListener: NendAdNativeMediaViewListener? = null
        get() {
            field?.let { listener ->
                // do nothing
            } ?: run {
                field = object : NendAdNativeMediaViewListener {
                    override fun onCompletePlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onCompletePlay")
                        // The flag lets the finish notification fire only while isMovieFinished is
                        // false, and then sets it.
                        if (!this@NativeAdWorker_Nend.isMovieFinished) {
                            notifyMovieFinish(true)
                            this@NativeAdWorker_Nend.isMovieFinished = true
                        }
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onError errorCode: $errorCode, errorMessage: $errorMessage")
                        // Playback errors are reported as load failures, with no code or message
                        // passed on.
                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }

                    override fun onStartPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onStartPlay")
                        // The flag limits the movie start notification to when mIsPlaying is
                        // false, and then sets it.
                        if (!this@NativeAdWorker_Nend.mIsPlaying) {
                            notifyMovieStart()
                            this@NativeAdWorker_Nend.mIsPlaying = true
                        }
                    }

                    override fun onStopPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onStopPlay")
                    }

                    override fun onOpenFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onOpenFullScreen")
                    }

                    override fun onCloseFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeMediaViewListener.onCloseFullScreen")
                    }
                }
            }
            return field as NendAdNativeMediaViewListener
        }

    private var videoLoaderCallback: NendAdNativeVideoLoader.Callback? = null
        get() {
            field?.let { callback ->
                // do nothing
            } ?: run {
                field = object : NendAdNativeVideoLoader.Callback {
                    override fun onSuccess(nativeVideo: NendAdNativeVideo) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeVideoLoader.Callback.onSuccess")
                        // When a video is already held, a new one whose w() is false is dropped
                        // and the old one kept; otherwise the new one replaces it.
                        this@NativeAdWorker_Nend.nativeVideo?.let {
                            if (!nativeVideo.w()) {
                                return
                            }
                        }
                        this@NativeAdWorker_Nend.nativeVideo = nativeVideo
                        val movieOptions = AdfurikunMovieOptions
                        // ENABLE calls v(false) and DISABLE calls v(true); other statuses leave
                        // the video's state unchanged.
                        if (movieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
                            nativeVideo.v(false)
                        } else if (movieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
                            nativeVideo.v(true)
                        }
                        // The info uses a fixed key string instead of adNetworkKey, and spotId as
                        // its placement value.
                        val info = AdfurikunNativeAdInfo(
                            this@NativeAdWorker_Nend,
                            "6009",
                            spotId,
                            nativeVideo.titleText,
                            nativeVideo.descriptionText
                        )
                        info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                        notifyLoadSuccess(info)
                    }

                    override fun onFailure(errorCode: Int) {
                        LogUtil.debug("adfurikun", "${logTag()}: NendAdNativeVideoLoader.Callback.onFailure errorCode: $errorCode")
                        // nativeVideo here is the worker's field, so once a video is held, later
                        // failures are only logged.
                        if (nativeVideo == null) {
                            sendLoadFail(adNetworkKey, errorCode)
                            notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                        }
                    }
                }
            }
            return field as NendAdNativeVideoLoader.Callback
        }

    companion object {
    }
}
