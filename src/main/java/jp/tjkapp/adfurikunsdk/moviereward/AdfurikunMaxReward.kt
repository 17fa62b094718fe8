/*
 * Lets AppLovin MAX mediation load and show rewarded ads through AdfurikunMovieReward, using MAX's
 * third-party placement id as the Adfurikun app id. loadRewardedAd keeps one AdfurikunMovieReward
 * per placement id and wires adfurikunListener to it. That listener turns Adfurikun callbacks into
 * calls on whichever MaxRewardedAdapterListener was passed most recently. showRewardedAd plays
 * only once the ad is prepared and reports AD_NOT_READY otherwise. onDestroy detaches the listener
 * and drops the instance and listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

class AdfurikunMaxReward(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxRewardedAdapter {
    private var movieReward: AdfurikunMovieReward? = null
    private var rewardListener: MaxRewardedAdapterListener? = null
    private var placementId: String? = null

    override fun getAdapterVersion(): String {
        return "1.0.0"
    }

    override fun getSdkVersion(): String {
        return AdfurikunSdk.getVersion()
    }

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        listener: MaxAdapter.OnCompletionListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: initialize")
        // Success is reported right after initLocal, with no check of its outcome.
        AdfurikunSdk.initLocal(activity)
        listener?.onCompletion(
            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
            null
        )
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        // A new placementId drops the instance of the earlier one.
        if (placementId != parameters?.thirdPartyAdPlacementId) {
            movieReward?.removeAdfurikunMovieRewardListener()
            movieReward = null
        }
        // Stored even when null or blank; such an id fails below, and the instance was already
        // dropped if it changed.
        placementId = parameters?.thirdPartyAdPlacementId

        // The listener of the latest load or show gets the callbacks.
        rewardListener = listener

        if (placementId.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId is invalid")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.BAD_REQUEST)
            return
        }

        LogUtil.debug("adfurikun", "AdfurikunMaxReward: loadRewardedAd appId=$placementId")
        // Created once per placementId.
        if (null == movieReward) {
            movieReward = AdfurikunMovieReward(placementId, activity)
            movieReward?.setAdfurikunMovieRewardListener(adfurikunListener)
        }
        // load is called on every request, including for an instance created by an earlier load.
        movieReward?.load()
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        LogUtil.debug("adfurikun", "AdfurikunMaxReward: showRewardedAd")
        rewardListener = listener
        movieReward?.let {
            if (it.isPrepared) {
                val localExtraParam = parameters?.localExtraParameters
                // Extras are passed only when the map is non-empty; otherwise the plain play()
                // overload runs.
                if (localExtraParam != null && localExtraParam.size > 0) {
                    it.play(localExtraParam)
                } else {
                    it.play()
                }
            } else {
                // A not-ready ad is reported through the display-failed callback of the listener
                // passed here.
                listener?.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            }
        } ?: listener?.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
    }

    override fun onDestroy() {
        movieReward?.removeAdfurikunMovieRewardListener()
        movieReward = null
        rewardListener = null
    }

    private val adfurikunListener = object : AdfurikunMovieRewardListener {
        override fun onPrepareSuccess(isSuccess: Boolean) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareSuccess")
            // The isSuccess argument is not read; any prepare success reports a load.
            rewardListener?.onRewardedAdLoaded()
        }

        override fun onPrepareFailure(adfurikunMovieError: AdfurikunMovieError?) {
            LogUtil.debug("adfurikun", "AdfurikunMaxReward: AdfurikunListener.onPrepareFailure")
            // Every prepare error, whatever its kind, reaches MAX as NO_FILL.
            rewardListener?.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL)
        }

        override fun onStartPlaying(movieRewardData: MovieRewardData) {
            LogUtil.debug(
                "adfurikun",
                "AdfurikunMaxReward: AdfurikunListener.onStartPlaying appId=${movieRewardData.adfurikunAppId}"
            )
            rewardListener?.let {
                // Video start and display are both reported at the moment playing starts.
                it.onRewardedAdVideoStarted()
                it.onRewardedAdDisplayed()
            }
        }

        override fun onFailedPlaying(
            movieRewardData: MovieRewardData,
            adfurikunMovieError: AdfurikunMovieError?
        ) {
            LogUtil.debug(
                "adfurikun",
                "AdfurikunMaxReward: AdfurikunListener.onFailedPlaying appId=${movieRewardData.adfurikunAppId}"
            )
            // Every play failure, whatever its kind, reaches MAX as INTERNAL_ERROR.
            rewardListener?.onRewardedAdDisplayFailed(MaxAdapterError.INTERNAL_ERROR)
        }

        override fun onFinishedPlaying(movieRewardData: MovieRewardData) {
            LogUtil.debug(
                "adfurikun",
                "AdfurikunMaxReward: AdfurikunListener.onFinishedPlaying appId=${movieRewardData.adfurikunAppId}"
            )
            rewardListener?.onRewardedAdVideoCompleted()
        }

        override fun onAdClose(movieRewardData: MovieRewardData) {
            LogUtil.debug(
                "adfurikun",
                "AdfurikunMaxReward: AdfurikunListener.onAdClose appId=${movieRewardData.adfurikunAppId}"
            )
            rewardListener?.let {
                // The reward from getReward() is sent on close, just before hidden, and this
                // method does not look at onFinishedPlaying.
                it.onUserRewarded(getReward())
                it.onRewardedAdHidden()
            }
        }
    }
}
