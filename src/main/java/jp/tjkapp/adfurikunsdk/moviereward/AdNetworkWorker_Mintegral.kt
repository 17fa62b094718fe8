/*
 * Adapts Mintegral's reward-video and interstitial handlers to the AdNetworkWorker lifecycle.
 * initWorker reads the app and placement credentials from mOptions, starts the Mintegral SDK and
 * creates one handler, picked by isInterstitial(). preload, play, isPrepared and destroy branch on
 * the same isInterstitial() check and act on that handler. The listeners turn SDK events into the
 * base class's notify and state calls. Each handler stays null until initWorker creates it and is
 * null again after destroy, so every method checks it first; mIsPlaying is set by play and read by
 * isPrepared.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener
import util.StringNumberUtil

/**
 * One instance serves a single ad format. The handler field that matches isInterstitial() is the
 * only one initWorker fills.
 */
internal class AdNetworkWorker_Mintegral(adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Returned by adNetworkKey and also passed to sendLoadFail and AdNetworkError when a load
     * fails.
     */
    private val mAdNetworkKey: String = adNetworkKey
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    private var interstitialHandler: MBNewInterstitialHandler? = null

    override val adNetworkKey: String
        get() = mAdNetworkKey

    override val adNetworkName: String
        get() = "Mintegral"

    /**
     * Checks run in order: app context, then app_key/app_id, then placement_id/unit_id. With no
     * context the method returns silently and reports no error. A failed credential check calls
     * notifyInitError and creates no handler.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logTag()}: mintegral init")

        val context = AdfurikunSdk.getAppContext()
        if (context != null) {
            // A missing mOptions bundle or key becomes an empty string, so it fails the same
            // emptiness check as a blank value.
            val appKey = mOptions?.getString("app_key") ?: ""
            val appId = mOptions?.getString("app_id") ?: ""
            if (StringNumberUtil.isEmpty(appKey) || StringNumberUtil.isEmpty(appId)) {
                val mesg = "${logTag()}: init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("adfurikun", mesg)
                notifyInitError(mesg)
            } else {
                // Checked only after the app credentials pass, so a missing app_key is reported
                // ahead of a missing placement_id.
                val pId = mOptions?.getString("placement_id") ?: ""
                val uId = mOptions?.getString("unit_id") ?: ""
                if (StringNumberUtil.isEmpty(pId) || StringNumberUtil.isEmpty(uId)) {
                    val mesg = "${logTag()}: init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("adfurikun", mesg)
                    notifyInitError(mesg)
                } else {
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    // If this map is null, setMintegral and sdk.init are skipped, but the handler
                    // is still created and the version is still set below.
                    val map = sdk.getMBConfigurationMap(appId, appKey)
                    if (map != null) {
                        AdNetworkSetting.setMintegral(context, sdk)
                        // Both callbacks only log. An SDK init failure does not reach
                        // notifyInitError, and the worker goes on to build its handler anyway.
                        sdk.init(map, context, object : SDKInitStatusListener {
                            override fun onInitFail(message: String?) {
                                LogUtil.debug("adfurikun", "${logTag()}: SDKInitStatusListener.onInitFail message: $message")
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug("adfurikun", "${logTag()}: SDKInitStatusListener.onInitSuccess")
                            }
                        })
                    }

                    if (isInterstitial()) {
                        createInterstitialHandler(context, pId, uId)
                    } else {
                        createRewardVideoHandler(context, pId, uId)
                    }

                    // Set on every path that passed both credential checks, whatever the
                    // configuration map returned.
                    setMSdkVersion("MAL_16.5.71")
                }
            }
        }
    }

    /**
     * The handler is created here but not loaded; loading waits for preload.
     */
    private fun createRewardVideoHandler(context: Context, placementId: String, unitId: String) {
        rewardVideoHandler = MBRewardVideoHandler(context, placementId, unitId).apply {
            setRewardVideoListener(object : RewardVideoListener {
                // notifyAdClose runs before onClosed, so the close notification goes out before
                // the base class's close handling.
                override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyAdClose()
                    onClosed()
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    onShown()
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                // Only logs. The worker reports readiness on onVideoLoadSuccess instead.
                override fun onLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The SDK gives no numeric code, so 0 is passed, and a null message becomes an
                    // empty string.
                    notifyFailedPlaying(0, message ?: "")
                }

                override fun onVideoAdClicked(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onVideoAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    onVideoCompleted()
                }

                override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onVideoLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The failure is both sent through sendLoadFail and raised through
                    // notifyLoadError, with the same key and message. No null error object is ever
                    // passed.
                    sendLoadFail(adNetworkKey, 0, message ?: "", true)
                    notifyLoadError(AdNetworkError(adNetworkKey, null, message ?: ""))
                }

                override fun onVideoLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: RewardVideoListener.onVideoLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyPrepareSuccess()
                }
            })
        }
    }

    /**
     * Follows the reward-video mapping. Readiness is reported on onResourceLoadSuccess, loading
     * failure on onResourceLoadFail, and onLoadCampaignSuccess only logs.
     */
    private fun createInterstitialHandler(context: Context, placementId: String, unitId: String) {
        interstitialHandler = MBNewInterstitialHandler(context, placementId, unitId).apply {
            setInterstitialVideoListener(object : NewInterstitialListener {
                override fun onAdClicked(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onAdClicked placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onAdClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyAdClose()
                    onClosed()
                }

                // Only logs. This close variant triggers neither notifyAdClose nor onClosed.
                override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onAdCloseWithNIReward placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onAdShow(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onAdShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    onShown()
                }

                override fun onEndcardShow(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onEndcardShow placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onLoadCampaignSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onResourceLoadFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    sendLoadFail(adNetworkKey, 0, message ?: "", true)
                    notifyLoadError(AdNetworkError(adNetworkKey, null, message ?: ""))
                }

                override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onResourceLoadSuccess placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyPrepareSuccess()
                }

                override fun onShowFail(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onShowFail placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    notifyFailedPlaying(0, message ?: "")
                }

                override fun onVideoComplete(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${logTag()}: NewInterstitialListener.onVideoComplete placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    onVideoCompleted()
                }
            })
        }
    }

    /**
     * super.preload() runs only when a load is really started: the worker is not already loading,
     * the handler exists and it is not ready yet. If the handler is null or already ready, nothing
     * happens.
     */
    override fun preload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logTag()} : preload() already loading. skip")
            return
        }

        if (isInterstitial()) {
            if (interstitialHandler != null && !interstitialHandler!!.isReady()) {
                super.preload()
                interstitialHandler!!.load()
            }
        } else {
            if (rewardVideoHandler != null && !rewardVideoHandler!!.isReady()) {
                super.preload()
                rewardVideoHandler!!.load()
            }
        }
    }

    /**
     * super.play() always runs first, even when no handler is ready and nothing is shown.
     */
    override fun play() {
        super.play()
        if (isInterstitial()) {
            if (interstitialHandler != null && interstitialHandler!!.isReady()) {
                // 2 plays with sound, 1 plays muted
                val sound = AdfurikunMovieOptions.getSoundStatus()
                // A sound status other than ENABLE or DISABLE leaves the handler's mute setting
                // unchanged.
                if (sound == AdfurikunSdk.Sound.ENABLE) {
                    interstitialHandler!!.playVideoMute(2)
                } else if (sound == AdfurikunSdk.Sound.DISABLE) {
                    interstitialHandler!!.playVideoMute(1)
                }

                // mIsPlaying is set before show(), so callbacks raised during show already see the
                // playing state.
                mIsPlaying = true
                interstitialHandler!!.show()
            }
        } else {
            if (rewardVideoHandler != null && rewardVideoHandler!!.isReady()) {
                // Here mIsPlaying is set before the mute setting is applied. From this point
                // isPrepared returns false for reward video.
                mIsPlaying = true

                val sound = AdfurikunMovieOptions.getSoundStatus()
                if (sound == AdfurikunSdk.Sound.ENABLE) {
                    rewardVideoHandler!!.playVideoMute(2)
                } else if (sound == AdfurikunSdk.Sound.DISABLE) {
                    rewardVideoHandler!!.playVideoMute(1)
                }
                rewardVideoHandler!!.show()
            }
        }
    }

    /**
     * Caches are cleared before the handlers are dropped. Once both fields are null, preload and
     * play do nothing and isPrepared returns false.
     */
    override fun destroy() {
        super.destroy()
        if (rewardVideoHandler != null) {
            rewardVideoHandler!!.clearBitmapCache()
        }
        if (rewardVideoHandler != null) {
            rewardVideoHandler!!.clearVideoCache()
        }
        rewardVideoHandler = null

        if (interstitialHandler != null) {
            interstitialHandler!!.clearVideoCache()
        }
        interstitialHandler = null
    }

    /**
     * Delegates the parameter check to AdNetworkSetting, keyed by the MINTEGRAL network.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    /**
     * For interstitial, the result is only the handler's isReady(). For reward video, mIsPlaying
     * overrides it: a ready handler with mIsPlaying true yields false. A null handler yields false
     * in both modes.
     */
    override val isPrepared: Boolean
        get() {
            var isPre = false
            if (isInterstitial()) {
                if (interstitialHandler != null) {
                    isPre = interstitialHandler!!.isReady()
                }
            } else {
                isPre = rewardVideoHandler?.isReady() ?: false

                if (mIsPlaying) isPre = false
            }
            LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $isPre")
            return isPre
        }

    /**
     * Always true, so this worker always reports test-mode support.
     */
    override val isProvideTestMode: Boolean
        get() = true
}
