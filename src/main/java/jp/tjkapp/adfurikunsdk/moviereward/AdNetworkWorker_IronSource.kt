/*
 * Connects the IronSource demand-only SDK to the AdNetworkWorker lifecycle for one instance id.
 * initWorker reads app_key and instance_id from the options and initializes the SDK. preload and
 * play each register a listener and then load or show either an interstitial or a rewarded video,
 * depending on isInterstitial(). isPrepared asks the SDK whether that instance is ready. The
 * listener callbacks turn SDK events into the base class's notify calls. While an ad plays, the
 * first activity created is paused through IronSource and resumed when that same activity is
 * destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.BaseBundle
import android.os.Bundle

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * adNetworkKey identifies this network in the errors sent by sendLoadError and notifyLoadFail.
 */
internal class AdNetworkWorker_IronSource internal constructor(override val adNetworkKey: String) :
    AdNetworkWorker() {
    /**
     * Built lazily by getRewardedVideoListener and kept for reuse, then registered again before
     * each rewarded load and show.
     */
    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null
    /**
     * Interstitial counterpart of rewardedVideoListener, registered again before each interstitial
     * load and show.
     */
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    /**
     * Class name of the activity paused during playback. Null or blank means none is recorded yet.
     */
    private var playingActivityName: String? = null
    /**
     * Instance id from the options, set in initWorker. Every callback compares against it, so
     * while it is null or blank no event reaches the notify calls.
     */
    private var instanceId: String? = null

    override val adNetworkName: String
        get() = "IronSource"

    /**
     * No test-mode switch is offered for this network.
     */
    override val isProvideTestMode: Boolean
        get() = false

    /**
     * Validation of the extra bundle is delegated to the shared IRONSOURCE parameter check.
     */
    override fun isCheckParams(extra: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            extra,
            AdfurikunAdNetwork.AdNetwork.IRONSOURCE
        )
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        // When no activity is current, the whole method does nothing: no init and no
        // notifyInitFail.
        val context: Context? = AdfurikunSdk.getCurrentActivity()

        if (context != null) {
            val options: BaseBundle? = getOptions()
            if (options != null) {
                val appKey: String? = options.getString("app_key")
                if (appKey != null) {
                    // Read without a null check, so a missing instance_id leaves instanceId null
                    // while init still succeeds.
                    instanceId = getOptions()?.getString("instance_id")
                    // Uses the application context and enables rewarded video, interstitial and
                    // banner units in one call.
                    IronSource.initISDemandOnly(
                        context.applicationContext,
                        appKey,
                        IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.BANNER
                    )
                    AdNetworkSetting.setIronSource()
                    // Records the SDK's own version string for the base worker.
                    mSdkVersion = IronSourceUtils.getSDKVersion()
                    LogUtil.debug("adfurikun", getLogPrefix() + ": init success")
                    return
                }
            }

            // Reached when the options are null or have no app_key. Init failure is reported only
            // in these cases.
            val error: String =
                getLogPrefix() + ": init is failed. app_key is empty"
            LogUtil.debug_e("adfurikun", error)
            notifyInitFail(error)
        }
    }

    override fun preload() {
        // Skips a second load while one is in progress.
        if (mIsLoading) {
            LogUtil.debug(
                "adfurikun",
                "${getLogPrefix()}: preload - already loading... skip"
            )
            return
        }

        val activity: Activity? = AdfurikunSdk.getCurrentActivity()
        // With no current activity, neither super.preload() nor any load runs.
        if (activity != null) {
            super.preload()

            // Registering the listener before loading ensures that the ready or failed callbacks
            // for this load reach this worker's handlers.
            if (isInterstitial()) {
                IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
            } else {
                IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }

    override val isPrepared: Boolean
        get() {
            // Readiness is queried per format for the stored instance id on every access, and the
            // result is logged.
            val ret: Boolean = if (isInterstitial()) {
                IronSource.isISDemandOnlyInterstitialReady(instanceId)
            } else {
                IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
            }
            LogUtil.debug(
                "adfurikun",
                "${getLogPrefix()}: try isPrepared: $ret"
            )
            return ret
        }

    override fun play() {
        super.play()

        // playingActivityName is cleared so that the first activity created after show starts is
        // the one recorded and paused.
        mIsPlaying = true
        playingActivityName = null
        if (isInterstitial()) {
            IronSource.setISDemandOnlyInterstitialListener(getInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            IronSource.setISDemandOnlyRewardedVideoListener(getRewardedVideoListener())
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun notifyActivityCreated(activity: Activity?) {
        super.notifyActivityCreated(activity)

        // Remember the first activity opened while playing and pause IronSource for it
        if (activity != null && mIsPlaying) {
            // Only the first activity is captured. Later activities created while a name is
            // recorded are ignored until it is cleared.
            if (playingActivityName == null || playingActivityName!!.isBlank()) {
                playingActivityName = activity.javaClass.name
                IronSource.onPause(activity)
            }
        }
    }

    override fun notifyActivityDestroyed(activity: Activity?) {
        super.notifyActivityDestroyed(activity)

        // Resume IronSource once the remembered activity goes away
        val name: String = activity?.javaClass?.name ?: ""
        // A null activity maps to "", which never equals a recorded non-blank name. For example,
        // play clears the name, activity X is created and paused, and when X is destroyed
        // onResume(X) runs and the name is cleared again.
        if (playingActivityName != null && !playingActivityName!!.isBlank() &&
            playingActivityName == name
        ) {
            IronSource.onResume(activity)
            playingActivityName = null
        }
    }

    // Callbacks are only handled for this worker's own instance id
    private fun getRewardedVideoListener(): ISDemandOnlyRewardedVideoListener? {
        // Created once per worker. The callbacks read instanceId when they fire, not when the
        // listener is built.
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : ISDemandOnlyRewardedVideoListener {
                override fun onRewardedVideoAdOpened(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $inInstanceId"
                        )
                        notifyPlayStart()
                    }
                }

                // A rewarded load success only logs. The interstitial ready callback, by contrast,
                // calls notifyPrepareSuccess.
                override fun onRewardedVideoAdLoadSuccess(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $inInstanceId"
                        )
                    }
                }

                override fun onRewardedVideoAdLoadFailed(
                    inInstanceId: String?,
                    error: IronSourceError?
                ) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            (getLogPrefix() + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: " + inInstanceId + ", errorCode: " + error?.errorCode + ", errorMessage: " + error?.errorMessage)
                        )
                        // A null error is reported as code 0 with an empty message. The load error
                        // is sent first, then the load failure is signalled to the base class.
                        sendLoadError(
                            adNetworkKey,
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            true
                        )
                        notifyLoadFail(
                            AdNetworkError(
                                adNetworkKey,
                                error?.errorCode ?: 0,
                                error?.errorMessage ?: ""
                            )
                        )
                    }
                }

                override fun onRewardedVideoAdShowFailed(
                    inInstanceId: String?,
                    error: IronSourceError?
                ) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            (getLogPrefix() + ": ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: " + inInstanceId + ", errorCode: " + error?.errorCode + ", errorMessage: " + error?.errorMessage)
                        )
                        // A show failure reports a play failure only. No close or reset follows
                        // here.
                        notifyPlayFail(
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: ""
                        )
                    }
                }

                override fun onRewardedVideoAdClicked(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $inInstanceId"
                        )
                    }
                }

                override fun onRewardedVideoAdRewarded(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $inInstanceId"
                        )
                        // The reward event is reported as ad finish, separately from the later
                        // close.
                        notifyAdFinish()
                    }
                }

                override fun onRewardedVideoAdClosed(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $inInstanceId"
                        )
                        // notifyAdClose runs before resetAfterClose, so the close is reported
                        // before the worker state is reset.
                        notifyAdClose()
                        resetAfterClose()
                    }
                }
            }
        }
        return rewardedVideoListener
    }

    private fun getInterstitialListener(): ISDemandOnlyInterstitialListener? {
        // Built once and reused like the rewarded listener, with the same instance id filter on
        // every callback.
        if (interstitialListener == null) {
            interstitialListener = object : ISDemandOnlyInterstitialListener {
                override fun onInterstitialAdReady(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $inInstanceId"
                        )
                        // Load success for interstitials is reported as prepare success.
                        notifyPrepareSuccess()
                    }
                }

                override fun onInterstitialAdLoadFailed(
                    inInstanceId: String?,
                    error: IronSourceError?
                ) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            (getLogPrefix() + ": ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: " + inInstanceId + ", errorCode: " + error?.errorCode + ", errorMessage: " + error?.errorMessage)
                        )
                        // Same fallback as rewarded load failures: code 0 and "" when error is
                        // null, sent, then signalled.
                        sendLoadError(
                            adNetworkKey,
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: "",
                            true
                        )
                        notifyLoadFail(
                            AdNetworkError(
                                adNetworkKey,
                                error?.errorCode ?: 0,
                                error?.errorMessage ?: ""
                            )
                        )
                    }
                }

                override fun onInterstitialAdOpened(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $inInstanceId"
                        )
                        // Opening the ad marks play start for both formats.
                        notifyPlayStart()
                    }
                }

                override fun onInterstitialAdClosed(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $inInstanceId"
                        )
                        // Interstitials have no reward callback, so finish is reported at close,
                        // just before notifyAdClose and the reset.
                        notifyAdFinish()
                        notifyAdClose()
                        resetAfterClose()
                    }
                }

                override fun onInterstitialAdShowFailed(
                    inInstanceId: String?,
                    error: IronSourceError?
                ) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            (getLogPrefix() + ": ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: " + inInstanceId + ", errorCode: " + error?.errorCode + ", errorMessage: " + error?.errorMessage)
                        )
                        // Show failure maps to notifyPlayFail with the same 0 and "" fallbacks.
                        notifyPlayFail(
                            error?.errorCode ?: 0,
                            error?.errorMessage ?: ""
                        )
                    }
                }

                // Clicks are only logged and produce no notify call.
                override fun onInterstitialAdClicked(inInstanceId: String?) {
                    if (!instanceId.isNullOrBlank() && instanceId == inInstanceId
                    ) {
                        LogUtil.debug(
                            "adfurikun",
                            "${getLogPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $inInstanceId"
                        )
                    }
                }
            }
        }
        // Returned as nullable to match the setter call sites, though it is always assigned by
        // this point.
        return interstitialListener
    }
}
