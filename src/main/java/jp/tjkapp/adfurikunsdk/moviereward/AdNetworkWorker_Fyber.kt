/*
 * Adapts the Fyber Marketplace SDK to the AdNetworkWorker lifecycle. initWorker reads app_id and
 * placement_id from the options and starts the SDK. preload builds a new ad spot holding a
 * fullscreen unit controller and a video content controller, then requests an ad. play attaches
 * listeners to the selected controller and shows it in the current activity. Listener objects are
 * built lazily and cached in fields, and their callbacks become notify calls to the base class.
 * releaseAds destroys the spot and content controller and drops every cached listener; it runs
 * before each preload, after dismissal and on destroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener

/**
 * Fyber用のクラス
 *
 */
class AdNetworkWorker_Fyber(private val adNetworkKey: String): AdNetworkWorker()
{
    /**
     * Created in preload and destroyed and nulled in releaseAds. isPrepared reads its isReady, and
     * play shows its selected unit controller.
     */
    private var adSpot: InneractiveAdSpot? = null
    /**
     * Kept so play can attach the video listener and releaseAds can destroy it. It is assigned
     * inside the apply block in preload.
     */
    private var videoContentController: InneractiveFullscreenVideoContentController? = null
    /**
     * These four fields are filled on first use by the get...Listener methods and cleared in
     * releaseAds, so each new spot gets fresh listener objects.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null
    /**
     * Set only when initWorker finds both ids non-blank. preload builds every ad request from it.
     */
    private var placementId: String = ""

    override fun getAdNetworkKey(): String
    {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String
    {
        return "Fyber"
    }

    override fun initWorker()
    {
        LogUtil.debug("adfurikun", logPrefix() + ": " + "fyber init")

        // Without an application context the method returns silently, and neither SDK
        // initialization nor notifyInitFail happens.
        val appContext = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("app_id")
        val spotId = getOptions()?.getString("placement_id")

        var errorMessage: String? = null
        // isNullOrBlank treats null, empty and whitespace-only values alike, so either id missing
        // fails init. In the else branch spotId is smart-cast to String, which allows the
        // assignment below.
        if (appId.isNullOrBlank() || spotId.isNullOrBlank()) {
            errorMessage = logPrefix() + ": " + "init is failed. app_id or spot_id is empty"
        } else {
            placementId = spotId
            AdNetworkSetting.setFyber()
            // The callback only logs the status. mSdkVersion is read right after this call and
            // does not wait for the callback.
            InneractiveAdManager.initialize(appContext, appId) { status ->
                LogUtil.debug(
                    "adfurikun",
                    logPrefix() + ": " + "OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}"
                )
            }
            mSdkVersion = InneractiveAdManager.getVersion()
        }
        // errorMessage is set only on the missing-id path, so a started SDK sends no init
        // notification here.
        errorMessage?.let {
            LogUtil.debug("adfurikun", it)
            notifyInitFail(it)
        }
    }

    override fun isCheckParams(adnwExtras: Bundle?): Boolean
    {
        return AdNetworkSetting.isCheckParams(adnwExtras, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun isPrepared(): Boolean
    {
        // A null spot, meaning never loaded or already released, reads as not prepared.
        val isPrepared = adSpot?.isReady ?: false
        LogUtil.debug("adfurikun", logPrefix() + ": " + "try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean
    {
        return false
    }

    override fun play()
    {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            // The safe cast gives null when no controller was selected or it is not fullscreen. In
            // that case nothing is shown and mIsPlaying is left unchanged.
            val controller = adSpot?.selectedUnitController as? InneractiveFullscreenUnitController
            if (controller != null) {
                // Listeners are attached before show so impression, dismissal and video callbacks
                // reach this worker.
                controller.eventsListener = getEventsListener()
                // The rewarded listener is attached only in reward mode.
                if (isRewardMode) {
                    controller.rewardedListener = getRewardedListener()
                }
                // If the content controller was already released, the safe call skips this step
                // and video completion is never reported.
                videoContentController?.eventsListener = getVideoContentListener()
                controller.show(activity)
                mIsPlaying = true
            }
        }
    }

    override fun preload()
    {
        // A second preload while one is loading would destroy the spot whose request is still
        // pending, so it is skipped.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", logPrefix() + " : preload() already loading. skip")
            return
        }

        // Each call releases any previous spot and controller pair and builds a new one.
        releaseAds()
        // The previous spot was destroyed by releaseAds above, which also dropped the cached
        // request listener, so getRequestListener builds a new one for this spot.
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        // apply stores the new controller in the field, while the local val of the same name is
        // the one added to the unit controller.
        val videoContentController = InneractiveFullscreenVideoContentController().apply {
            videoContentController = this
        }
        controller.addContentController(videoContentController)

        adSpot?.let {
            // The base preload runs inside let, so it runs only when createSpot returned a
            // non-null spot.
            super.preload()
            it.addUnitController(controller)

            // Requesting an ad
            val request = InneractiveAdRequest(placementId)
            // The listener is set before requestAd so that the result of this request reaches it.
            it.requestListener = getRequestListener()
            it.requestAd(request)
        }
    }

    override fun destroy()
    {
        // The base cleanup runs first, then the Fyber spot, controller and listeners are released.
        super.destroy()
        releaseAds()
    }

    /**
     * Fyberのリクエストリスナー
     */
    private fun getRequestListener(): InneractiveAdSpot.RequestListener
    {
        // The listener is built on first use and reused until releaseAds clears the field. The
        // non-null assertion at the end holds because the field has just been filled.
        if (requestListener == null) {
            requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?)
                {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}"
                    )
                    // The failure is reported twice: sendLoadFail with code 0 and the error code's
                    // name, then notifyLoadFail with an AdNetworkError carrying the same name. A
                    // null errorCode gives a null name in both.
                    sendLoadFail(adNetworkKey, 0, errorCode?.name, true)
                    notifyLoadFail(AdNetworkError(adNetworkKey, null, errorCode?.name))
                }

                override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}"
                    )
                    // A successful request is the only path that reports the ad as prepared.
                    notifyPrepareSuccess()
                }
            }
        }
        return requestListener!!
    }

    /**
     * Fyberの再生リスナー
     */
    private fun getEventsListener(): InneractiveFullscreenAdEventsListener
    {
        if (eventsListener == null) {
            eventsListener = object : InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                }

                override fun onAdDismissed(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${adSpot?.requestedSpotId}")
                    // Close is reported before onPlayingEnded, and the spot is released last, so
                    // isPrepared turns false until the next preload.
                    notifyAdClose()
                    onPlayingEnded()
                    releaseAds()
                }

                // Display errors are only logged, and no failure is notified from this path.
                override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?)
                {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}"
                    )
                }

                override fun onAdImpression(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                    // Playback start is reported on impression, not when show is called.
                    notifyStartPlaying()
                }

                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}"
                    )
                }

                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?)
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
                }
            }
        }
        return eventsListener!!
    }

    /**
     * Fyberの動画再生リスナー
     */
    private fun getVideoContentListener(): VideoContentListener
    {
        if (videoContentListener == null) {
            videoContentListener = object : VideoContentListener {
                override fun onCompleted()
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: VideoContentListener.onCompleted")
                    // Completion of the video content, not dismissal, reports finished playing.
                    notifyFinishPlaying()
                }

                override fun onPlayerError()
                {
                    LogUtil.debug("adfurikun", "${logPrefix()}: VideoContentListener.onPlayerError")
                    // A player error reports failed playing, but no close is reported from here.
                    notifyFailedPlaying()
                }

                // Progress updates are ignored.
                override fun onProgress(ms: Int, totalMs: Int)
                {
                }
            }
        }
        return videoContentListener!!
    }

    /**
     * Fyberのリワードリスナー
     */
    private fun getRewardedListener(): InneractiveFullScreenAdRewardedListener
    {
        if (rewardedListener == null) {
            // The reward callback only logs, and no reward notification is sent from it. play
            // attaches it only when isRewardMode is true.
            rewardedListener = InneractiveFullScreenAdRewardedListener { adSpot ->
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveFullScreenAdRewardedListener.onAdRewarded adSpotId: ${adSpot?.requestedSpotId}"
                )
            }
        }
        return rewardedListener!!
    }

    /**
     * 広告とリスナーの解放
     */
    private fun releaseAds()
    {
        // The content controller is destroyed before the spot. Both fields are nulled, so
        // isPrepared returns false and play finds nothing to show until the next preload.
        videoContentController?.destroy()
        videoContentController = null

        adSpot?.destroy()
        adSpot = null

        // The cached listeners are nulled so the getters build new ones for the next spot.
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }
}
