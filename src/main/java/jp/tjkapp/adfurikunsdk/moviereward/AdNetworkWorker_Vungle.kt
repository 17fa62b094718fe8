/*
 * Connects the Vungle SDK to the AdNetworkWorker lifecycle for a single placement. initWorker
 * reads application_id and placement_reference_id, and starts Vungle.init only if the SDK is not
 * initialized yet; adConfig is created in init's success callback. preload resets retryCount and
 * calls loadAdWithRetry. That method loads the placement once the SDK is initialized; otherwise it
 * reschedules itself on the main thread every 3 seconds until a time limit. play applies the sound
 * setting to adConfig and calls Vungle.playAd. The load and play callbacks that notify, reward or
 * reset act only when the placement id they report equals placementReferenceId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle

import com.vungle.warren.AdConfig
import com.vungle.warren.Vungle
import com.vungle.warren.error.a_2
import com.vungle.warren.p_2
import com.vungle.warren.r_2
import com.vungle.warren.w_2

open class AdNetworkWorker_Vungle(override val adNetworkKey: String) : AdNetworkWorker() {

    /**
     * Read from params in initWorker. While null, isPrepared is false, play does nothing and
     * loadAdWithRetry sends no request.
     */
    private var placementReferenceId: String? = null
    /**
     * Created only in init's onSuccess. If the SDK was already initialized before this worker's
     * initWorker ran, it stays null, and play and loadAd pass null.
     */
    private var adConfig: AdConfig? = null

    override val adNetworkName: String
        get() = "Vungle"

    override val isProvideTestMode: Boolean
        get() = false

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$tag : Vungle init")

        val context: Context? = AdfurikunSdk.appContext
        if (context != null) {
            val applicationId:String? = adNetworkParams?.getString("application_id")
            // Only a null application_id reaches the run block and reports init failure. A blank
            // but non-null value passes this check.
            applicationId?.let { appId ->
                placementReferenceId = adNetworkParams?.getString("placement_reference_id")
                if (placementReferenceId.isNullOrBlank()) {
                    val apiErrorMsg = "$tag: init is failed. placement_id is empty"
                    LogUtil.debug("adfurikun", apiErrorMsg)
                    notifyInitFail(apiErrorMsg)
                    // let is inline, so this return leaves initWorker itself, and the run block is
                    // not entered.
                    return
                }

                AdNetworkSetting.setVungle()
                if (!Vungle.isInitialized()) {
                    // Marks this task and key as INITIALIZING. Each init callback (success,
                    // auto-cache or error) sets the state back to NOTHING.
                    FileUtil.saveAdnwState(watchedTaskId, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                    Vungle.init(
                        appId,
                        context,
                        object: p_2 {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(watchedTaskId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "$tag: InitCallback.onSuccess");
                                adConfig = AdConfig()
                                adConfig?.g(false)
                                adConfig?.h(true)
                            }

                            override fun onAutoCacheAdAvailable(placementId:String?) {
                                FileUtil.saveAdnwState(watchedTaskId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "$tag: InitCallback.onAutoCacheAdAvailable");
                            }

                            // An init error is only logged, with no notifyInitFail. preload then
                            // keeps retrying while isInitialized is false, until the timeout.
                            override fun onError(exception: a_2?) {
                                FileUtil.saveAdnwState(watchedTaskId, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e(
                                    "adfurikun",
                                    "$tag: InitCallback.onError, reason: ${exception?.localizedMessage}"
                                )
                            }

                        })
                }
            } ?: run {
                val apiErrorMsg = "$tag: init is failed. application_id is empty"
                LogUtil.debug("adfurikun", apiErrorMsg)
                notifyInitFail(apiErrorMsg)
            }
        }
    }

    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            adNetworkParams, AdfurikunAdNetwork.AdNetwork.VUNGLE
        )
    }

    override val isPrepared: Boolean
        get(){
            // Stays false when placementReferenceId is null. Otherwise it needs both an
            // initialized SDK and canPlayAd for that placement.
            var isPrepared: Boolean = false
            placementReferenceId?.let {  placementReferenceId ->
                isPrepared = Vungle.isInitialized() && Vungle.canPlayAd(placementReferenceId)
            }
            LogUtil.debug("adfurikun", "$tag: try isPrepared: $isPrepared")
            return isPrepared
        }

    override fun play() {
        super.play()
        placementReferenceId?.let { placementId ->
            if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
                // ENABLE maps to d(false) and DISABLE to d(true). Nothing happens while adConfig
                // is null.
                adConfig?.d(false)
            } else if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
                adConfig?.d(true)
            }
            // Set before playAd, so isPrepared-driven callers do not see the worker as free during
            // playback.
            mIsPlaying = true

            Vungle.playAd(placementId, adConfig, object : w_2 {
                override fun onAdStart(placementId:String?) {
                    LogUtil.debug("adfurikun", "$tag: PlayAdCallback.onAdStart")
                    // Callbacks for other placements are ignored. A blank stored id never matches.
                    placementReferenceId?.let() {  placementReferenceId ->
                        if (!placementReferenceId.isBlank()
                            && placementReferenceId == placementId
                        ) {
                            notifyAdStart()
                        }
                    }
                }

                override fun onAdEnd(placementId:String?) {
                    LogUtil.debug("adfurikun", "$tag: PlayAdCallback.onAdEnd");

                    placementReferenceId?.let {  placementReferenceId ->
                        if (!placementReferenceId.isBlank()
                            && placementReferenceId == placementId
                        ) {
                            // In reward mode, the end of the ad grants the reward before the close
                            // notice. onAdRewarded can also call rewardAd for the same play.
                            if (isRewardMode) {
                                rewardAd()
                            }
                            notifyAdClose()
                            resetLists()
                        }
                    }
                }

                // This overload only logs. Close and reward handling live in the one-argument
                // onAdEnd.
                override fun onAdEnd(
                    placementId: String?,
                    completed: Boolean,
                    isCTAClicked: Boolean
                ) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.onAdEnd, completed:$completed, isCTAClicked:$isCTAClicked"
                    )
                }

                override fun onAdClick(placementId:String?) {
                    LogUtil.debug("adfurikun", "$tag: PlayAdCallback.onAdClick")
                }

                override fun onAdRewarded(placementId:String?) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.onAdRewarded"
                    )
                    placementReferenceId?.let { placementReferenceId ->
                        if (!placementReferenceId.isBlank()
                            && placementReferenceId == placementId
                        ) {
                            rewardAd()
                        }
                    }
                }

                override fun onAdLeftApplication(placementId:String?) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.onAdLeftApplication"
                    )
                }

                override fun creativeId(creativeId:String?) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.creativeId, creativeId:$creativeId"
                    )
                }

                override fun onAdViewed(placementId:String?) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.onAdViewed"
                    )
                }

                override fun onError(placementId:String?, exception: a_2?) {
                    LogUtil.debug(
                        "adfurikun",
                        "$tag: PlayAdCallback.onError, reason: ${exception?.localizedMessage}"
                    )

                    placementReferenceId?.let { placementReferenceId ->
                        if (!placementReferenceId.isBlank()
                            && placementReferenceId == placementId
                        ) {
                            // Passes the code from b() and the exception message, using 0 and an
                            // empty string when the exception is null.
                            finishPlaying(exception?.b() ?: 0, exception?.localizedMessage ?: "")
                        }
                    }
                }
            })
        }
    }

    /**
     * Clears mIsLoading first so the guard in loadAdWithRetry does not skip the retry. worker is
     * this same instance, captured before the delay.
     */
    private fun retryPreload(worker:AdNetworkWorker_Vungle) {
        worker.mIsLoading = false
        loadAdWithRetry()
    }

    private fun loadAdWithRetry() {
        // Skips when a load is in flight. This includes a delayed retry that arrives after a new
        // load has started.
        if (mIsLoading) {
            LogUtil.detail(
                "adfurikun",
                "$tag : preload() already loading. skip"
            )
            return
        }

        if (Vungle.isInitialized()) {
            if (placementReferenceId != null) {
                // super.preload() runs only when a load request is actually sent. If
                // placementReferenceId is null, nothing happens.
                super.preload()
                Vungle.loadAd(
                    placementReferenceId,
                    adConfig,
                    object : r_2 {
                        override fun onAdLoad(placementId:String?) {
                            LogUtil.debug(
                                "adfurikun",
                                "$tag: LoadAdCallback.onAdLoad placementReferenceId:$placementId"
                            )
                            // preload load success
                            if (!placementReferenceId.isNullOrBlank()
                                && placementReferenceId == placementId
                            ) {
                                notifyPrepareSuccess()
                            }
                        }

                        override fun onError(placementId:String?, exception: a_2?) {
                            LogUtil.debug_e(
                                "adfurikun",
                                "$tag: LoadAdCallback.onError placementReferenceId:$placementId"
                            )
                            LogUtil.debug_e(
                                "adfurikun",
                                "$exception"
                            )
                            // preload load error
                            if (!placementReferenceId.isNullOrBlank()
                                && placementReferenceId == placementId
                            ) {
                                // The same code, defaulting to 0, and the same message go both to
                                // the play-click listener reset and to the load-failure report.
                                resetPlayClickListener(
                                    AdNetworkError(
                                        adNetworkKey,
                                        exception?.b() ?: 0,
                                        exception?.localizedMessage
                                    )
                                )
                                sendLoadFail(
                                    adNetworkKey,
                                    exception?.b() ?: 0,
                                    exception?.localizedMessage,
                                    true
                                )
                            }
                        }
                    })
            }
        } else {
            // retry preload after 3 sec until the SDK is initialized
            val time = retryCount * 3000L
            // retryCount times 3000 ms is the time already spent waiting. For example, if
            // maxRequestMovieIntervalTime() returns 15, the timeout is 15000 ms: counts 0 to 4
            // each schedule one retry, and at count 5 the time is 15000, which stops further
            // retries.
            val timeout = maxRequestMovieIntervalTime().toLong() * 1000
            // Hitting the timeout only logs. No load failure is reported.
            if (time >= timeout) {
                LogUtil.detail("adfurikun","$tag: Retry Time Out")
                return
            }
            retryCount += 1;
            val worker:AdNetworkWorker_Vungle = this
            // Runs retryPreload on the main thread after a 3000 ms delay.
            AdfurikunSdk.runOnMainThread({ retryPreload(worker) }, 3000)
            LogUtil.detail("adfurikun", "$tag: !isInitialized() Retry")
        }
    }

    override fun preload() {
        // The count is reset so each preload call gets the full retry window.
        retryCount = 0
        loadAdWithRetry()
    }
}
