/*
 * Adapts the Fyber (Inneractive) SDK to the banner worker base class. initWorker reads the app and
 * placement ids from the options, starts the SDK and creates one ad spot with a view unit
 * controller. preload sends a request for the stored placement on that spot. The request listener
 * reports load success or failure and, when an activity is current, binds the ad into a new
 * FrameLayout that getNativeAdView returns. play only starts the viewability check once that view
 * exists, and destroy releases the spot and drops every listener and view reference, so calls need
 * the order init, preload, then play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

@Suppress("unused")
internal open class BannerWorker_Fyber(
    private val adNetworkKey: String
    ): BannerWorker() {

    /**
     * Null until initWorker gets past its checks, and null again after destroy. preload does
     * nothing while it is null, so a failed or skipped init means no request is ever sent.
     */
    private var adSpot: InneractiveAdSpot? = null
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveAdViewEventsListener? = null
    /**
     * Holds the FrameLayout bound in the success callback. It is set only when a current activity
     * and an InneractiveAdViewUnitController are both present, and play reports a failure while it
     * is null.
     */
    private var adView: FrameLayout? = null
    /**
     * Empty until initWorker stores the validated placement id; preload builds each request from
     * it.
     */
    private var placementId: String = ""

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Fyber"
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting
            .isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: fyber init")
        // Without an application context the method returns before validating options and without
        // calling onInitFailed, so adSpot stays null.
        val context = AdfurikunSdk.appContext ?: return
        val appId = getOptions()?.getString("app_id")
        val placementId = getOptions()?.getString("placement_id")
        // A blank value counts as missing, so an app_id made only of spaces fails here and no SDK
        // call is made.
        if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "${logPrefix()}: init is failed. app_id or placement_id is empty")
            onInitFailed("${logPrefix()}: init is failed. app_id or placement_id is empty")
            return
        }
        this.placementId = placementId ?: ""
        AdNetworkSetting.setFyber()
        // The callback only logs the status. The spot below is created as soon as this call
        // returns, without waiting for the callback.
        InneractiveAdManager.initialize(context, appId) { status ->
            onFyberInitStatus(status)
        };
        // Attaching the view unit controller here is what later lets the success callback cast
        // selectedUnitController and bind a view.
        adSpot = InneractiveAdSpotManager.get().createSpot().also {
            it.addUnitController(InneractiveAdViewUnitController())
        }
        setMSdkVersion(InneractiveAdManager.getVersion())
    }

    override fun isPrepared(): Boolean {
        // Readiness comes only from the spot, and a null spot counts as not ready.
        return (adSpot?.isReady == true).also {
            LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $it")
        }
    }

    override fun play() {
        // A load can succeed without a view being bound (no current activity, or another
        // controller type); in that case play fails here instead of starting.
        if (adView == null) {
            val error = AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE
            notifyMovieFailed(AdfurikunMovieError(error))
            return
        }
        // Repeated play calls are ignored while playing, so the viewability checker is created
        // once per play.
        if (isPlaying()) {
            return
        }
        setPlaying(true)
        createViewableChecker()
    }

    override fun destroy() {
        super.destroy()
        // The spot is destroyed before the reference is cleared. A later preload does nothing
        // until initWorker runs again and creates a new spot.
        adSpot?.destroy()
        adSpot = null
        adView = null
        requestListener = null
        eventsListener = null
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun preload() {
        if (adSpot != null) {
            super.preload()
            // Each call sends a new request but reuses the single cached listener from
            // getRequestListener.
            val adRequest = InneractiveAdRequest(placementId);
            adSpot?.setRequestListener(getRequestListener());
            adSpot?.requestAd(adRequest);
        }
    }

    override fun getNativeAdView(): View? {
        return adView
    }

    private fun onFyberInitStatus(status: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.debug(
            "adfurikun",
            "${logPrefix()}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}"
        )
    }

    // The request listener is created once and reused for later requests.
    private fun getRequestListener(): InneractiveAdSpot.RequestListener {
        requestListener?.let { return it }
        val listener = object: InneractiveAdSpot.RequestListener {
            override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${spot?.requestedSpotId}"
                )
                // isBanner() picks the info type: banner info when true, rectangle info otherwise.
                // Both are marked as image media.
                val info =
                    (if (isBanner()) {
                        AdfurikunBannerAdInfo(
                            this@BannerWorker_Fyber,
                            getAdNetworkKey(),
                            spot?.requestedSpotId
                        )
                    } else {
                        AdfurikunRectangleAdInfo(
                            this@BannerWorker_Fyber,
                            getAdNetworkKey(),
                            spot?.requestedSpotId
                        )
                    }).apply {
                        setMediaTypeStatus(AdNetworkWorkerCommon.MediaType.Image.name)
                    }
                // Success is reported before the view is bound, so the load is announced even when
                // the binding steps below are skipped.
                notifyLoadSuccess(info)
                val currentActivity = AdfurikunSdk.currentActivity
                if (currentActivity != null) {
                    // If the selected controller is not a view controller, the callback ends here
                    // and adView keeps whatever value it had before.
                    val controller = adSpot
                        ?.selectedUnitController as? InneractiveAdViewUnitController ?: return
                    controller.let {
                        // A fresh events listener is made for every successful load, and it routes
                        // clicks on this ad back through notifyClick.
                        createEventsListener()?.let { listener ->
                            it.setEventsListener(listener)
                        }
                        // The view is built from the current activity, not the application
                        // context, and the controller renders the ad into it.
                        adView = FrameLayout(currentActivity)
                        it.bindView(adView)
                    }
                }
            }

            override fun onInneractiveFailedAdRequest(
                spot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${spot?.requestedSpotId}, errorCode: ${errorCode?.name}"
                )
                // The error code's name is the only detail passed on. A null code gives a null
                // message in both the sent record and the notified error.
                sendLoadFail(getAdNetworkKey(), errorMessage = errorCode?.name)
                notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = errorCode?.name))
            }
        }

        requestListener = listener
        return listener
    }

    /**
     * Returns a new listener on each call and also stores it in eventsListener; it never returns
     * null. Only onAdClicked reaches the base class, through notifyClick. Every other event,
     * including impressions and display errors, is only logged.
     */
    private fun createEventsListener(): InneractiveAdViewEventsListener? {
        val listener = object: InneractiveAdViewEventsListener {
            override fun onAdClicked(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdClicked adSpotId: ${spot?.requestedSpotId}"
                )
                notifyClick()
            }

            override fun onAdCollapsed(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdCollapsed adSpotId: ${spot?.requestedSpotId}"
                )
            }

            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot?,
                error: InneractiveUnitController.AdDisplayError?
            ) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: ${spot?.requestedSpotId}, message: ${error?.message}"
                )
            }

            override fun onAdExpanded(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdExpanded adSpotId: ${spot?.requestedSpotId}"
                )
            }

            override fun onAdImpression(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdImpression adSpotId: ${spot?.requestedSpotId}"
                )
            }

            override fun onAdResized(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdResized adSpotId: ${spot?.requestedSpotId}"
                )
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: ${spot?.requestedSpotId}"
                )
            }

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                LogUtil.debug(
                    "adfurikun",
                    "${logPrefix()}: InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: ${spot?.requestedSpotId}"
                )
            }
        }

        eventsListener = listener
        return listener
    }
}
