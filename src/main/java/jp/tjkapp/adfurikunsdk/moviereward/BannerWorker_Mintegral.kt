/*
 * Adapts a Mintegral MBBannerView to the BannerWorker lifecycle. initWorker reads app and unit ids
 * from mOptions, starts the Mintegral SDK and builds a sized banner view. preload asks that view
 * to load, and a shared BannerAdListener turns its callbacks into notifyLoadSuccess,
 * notifyLoadFail and notifyClick. A successful load stores an ad info object, and isPrepared needs
 * both the view and that info. destroy releases the view and clears the view, the info and the
 * listener, so initWorker must run again before the worker can load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class BannerWorker_Mintegral(private val adNetworkKey: String) : BannerWorker() {
    /**
     * Created only by initWorker when all four ids are non-blank; while it is null, preload only
     * logs and play reports a failure.
     */
    private var bannerView: MBBannerView? = null
    private var adListener: BannerAdListener? = null
    /**
     * Set only by a successful load with non-null ids; together with bannerView it decides
     * isPrepared.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logPrefix() + ": init")

        val context = AdfurikunSdk.getAppContext()
        // Without an app context nothing is built and no init failure is reported.
        if (null != context) {
            // A missing key becomes an empty string, so it fails the isBlank check below the same
            // way an explicit blank value does.
            val appKey = mOptions?.getString("app_key") ?: ""
            val appId = mOptions?.getString("app_id") ?: ""
            if (appKey.isBlank() || appId.isBlank()) {
                val msId = logPrefix() + ": init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", msId)
                notifyInitFail(msId)
            } else {
                val placementId = mOptions?.getString("placement_id") ?: ""
                val unitId = mOptions?.getString("unit_id") ?: ""
                if (placementId.isBlank() || unitId.isBlank()) {
                    val msId = logPrefix() + ": init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("adfurikun", msId)
                    notifyInitFail(msId)
                } else {
                    // init
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    val map = sdk.getMBConfigurationMap(appId, appKey)
                    // When no configuration map comes back, the SDK init is skipped, but the
                    // banner view below is still built.
                    if (null != map) {
                        AdNetworkSetting.setMintegral(context, sdk)
                        // The init callbacks only log; the view is created right away without
                        // waiting for them.
                        sdk.init(map, context, object : SDKInitStatusListener {
                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitSuccess")
                            }

                            override fun onInitFail(errorMsg: String) {
                                LogUtil.debug("adfurikun", "${logPrefix()}: SDKInitStatusListener.onInitFail message: $errorMsg")
                            }
                        })
                    }

                    val view = MBBannerView(context).apply {
                        // The first BannerSize argument is 2 for a rectangle slot and 4 otherwise.
                        val bannerSize = BannerSize(if (isRectangle()) 2 else 4, 0, 0)
                        init(bannerSize, placementId, unitId)
                        setBannerAdListener(getBannerAdListener())
                        // Rectangle slots get 300x250 dp and others 320x50 dp, converted to pixels
                        // for this context.
                        layoutParams = ViewGroup.LayoutParams(Util.convertDpToPx(context, if (isRectangle()) 300 else 320), Util.convertDpToPx(context, if (isRectangle()) 250 else 50))
                    }
                    bannerView = view
                    mSdkVersion = "MAL_16.5.71"
                }
            }
        }
    }

    override fun play() {
        if (bannerView == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        } else {
            // A repeated play call while already playing does not create a second viewable
            // checker.
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        }
    }

    override fun preload() {
        // Stops a second load from starting while one is still marked as running.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", logPrefix() + ": preload - already loading... skip")
            return
        }

        if (bannerView != null) {
            super.preload()
            bannerView?.load()
        } else {
            LogUtil.debug("adfurikun", logPrefix() + ": preload - zone_id is null. can not init")
        }
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun isPrepared(): Boolean {
        // True only after a load succeeded on the current view; destroy clears both fields, so
        // this is false again after teardown.
        val fullNetwork = (bannerView != null && adInfo != null)
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $fullNetwork")
        return fullNetwork
    }

    override fun destroy() {
        super.destroy()
        bannerView?.release()
        bannerView = null
        adInfo = null
        adListener = null
    }

    /**
     * Creates the listener once and caches it in adListener, so the same instance is reused until
     * destroy clears it.
     */
    private fun getBannerAdListener(): BannerAdListener? {
        if (null == adListener) {
            adListener = object : BannerAdListener {
                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")

                    // A success with null ids returns before any notification and leaves adInfo
                    // unchanged.
                    val ids = ids ?: return
                    // The ad info type follows the slot shape and carries the Mintegral placement
                    // id.
                    val adInfo =
                        if (isRectangle()) { AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, adNetworkKey, ids.placementId) }
                        else { AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, adNetworkKey, ids.placementId) }

                    notifyLoadSuccess(adInfo)
                    this@BannerWorker_Mintegral.adInfo = adInfo
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")

                    // The failure message goes both to sendLoadFail and, wrapped in an
                    // AdNetworkError, to notifyLoadFail.
                    sendLoadFail(adNetworkKey, msg = message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, msg = message))
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onCloseBanner(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }

        return adListener
    }
}
