/*
 * Wraps one AdMob rewarded ad through a load, show and dismiss cycle and reports each stage to an
 * AdMobHighFullScreenListener. init stores the ad unit id. load asks for an ad only when an id is
 * set and no ad is held, and the load callback keeps the result in rewardedAd, which isPrepared
 * reads. play attaches a full-screen callback and shows the held ad. Closing the ad or failing to
 * show it clears rewardedAd, so the next load can run. destroy resets every field, so init must be
 * called again before load does anything.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * AdMobHighReward
 */
class AdMobHighReward {

    /**
     * Set on a successful load and cleared on load failure, dismissal, failed show or destroy.
     * Whether it is set is all that isPrepared checks, so it stays true while the ad is on screen.
     */
    private var rewardedAd: RewardedAd? = null
    private var loadCallback: RewardedAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var listener: AdMobHighFullScreenListener? = null
    private var adUnitId = ""

    private fun getLoadCallback(): RewardedAdLoadCallback? {
        if (loadCallback == null) {
            // Built once and reused for every load. It reads the listener field only when it
            // fires, so a listener set after load still gets the result.
            loadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    listener?.onPrepareSuccess()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    listener?.onPrepareFailure(error.code, error.message)
                }
            }
        }
        return loadCallback
    }

    private fun onUserEarnedReward(admob: AdMobHighReward, item: RewardItem) {
        admob.listener?.onFinishPlaying()
    }

    private fun getFullScreenCallback(): FullScreenContentCallback? {
        fullScreenCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                listener?.onAdClose()
                // Cleared after notifying the listener, so isPrepared turns false and the next
                // load is not skipped.
                rewardedAd = null
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                super.onAdFailedToShowFullScreenContent(error)
                listener?.onFailedPlaying(error.code, error.message)
                rewardedAd = null
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                listener?.onStartPlaying()
            }
        }
        return fullScreenCallback
    }

    /**
     * destroy
     */
    fun destroy() {
        rewardedAd = null
        loadCallback = null
        fullScreenCallback = null
        listener = null
        adUnitId = ""
    }

    /**
     * init
     */
    fun init(id: String?) {
        adUnitId = id?: ""
    }

    /**
     * isPrepared
     */
    fun isPrepared(): Boolean {
        return rewardedAd != null
    }

    /**
     * load
     */
    fun load(activity: Activity?, eea: Boolean?) {
        activity ?: run {
            return
        }
        // A held ad blocks a new request. With a blank id, because init was not called or destroy
        // ran, nothing is loaded.
        if (adUnitId.isBlank() || isPrepared()) {
            return
        }

        val request = AdRequest.Builder()
        // eea true adds npa "1", false adds npa "0", and null adds no extras bundle at all.
        eea?.let { isEEA ->
            val extras = Bundle()
            extras.putString("npa", if (isEEA) "1" else "0")
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        getLoadCallback()?.let { cb ->
            RewardedAd.load(activity, adUnitId, request.build(), cb)
        }
    }

    /**
     * play
     */
    fun play(activity: Activity?) {
        activity ?: run {
            return
        }

        rewardedAd?.let { movie ->
            movie.fullScreenContentCallback = getFullScreenCallback()
            // The reward lambda forwards to onUserEarnedReward with this instance, which turns an
            // earned reward into onFinishPlaying on the listener.
            val reward = this
            movie.show(activity) { item -> onUserEarnedReward(reward, item) }
        }
    }

    /**
     * setListener
     */
    fun setListener(listener: AdMobHighFullScreenListener?) {
        this.listener = listener
    }
}
