/*
 * Adapts the Zucks SDK to the AdNetworkWorker lifecycle, serving either a rewarded video or a
 * fullscreen interstitial depending on isInterstitial(). initWorker reads the frame_id option.
 * preload builds the matching ad object with a lazily created, cached listener and starts loading,
 * play shows it on the current activity, and destroy drops the references. The SDK callbacks are
 * turned into the base class notify calls for prepare success, load failure, start, finish and
 * close. The expected order is therefore init, then preload, then isPrepared, then play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import util.StringNumberUtil

import net.zucks.listener.AdFullscreenInterstitialListener
import net.zucks.sdk.rewardedad.ZucksRewardedAd
import net.zucks.sdk.rewardedad.ZucksRewardedAdException
import net.zucks.view.AdFullscreenInterstitial

/**
 * adNetworkKey is passed into every load failure report and returned unchanged by getAdNetworkKey.
 */
class AdNetworkWorker_Zucks(private val adNetworkKey: String) : AdNetworkWorker() {
    private var rewardedAd: ZucksRewardedAd? = null
    private var rewardedListener: ZucksRewardedAd.Listener? = null

    private var interstitial: AdFullscreenInterstitial? = null
    private var interstitialListener: AdFullscreenInterstitialListener? = null

    /**
     * Stays empty until initWorker finds a frame_id, and preload does nothing while it is empty.
     */
    private var frameId: String = ""

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // When the options are missing or lack frame_id, the value falls back to an empty string,
        // which the check below treats as a failed init.
        frameId = getOptions()?.getString("frame_id") ?: ""

        if (StringNumberUtil.isEmpty(frameId)) {
            val error_id = "${logPrefix()}: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", error_id)
            // The failure is only reported and nothing is thrown, so preload checks frameId again
            // on its own.
            notifyInitFail(error_id)
        }
    }

    // 動画
    private fun obtainRewardedListener() : ZucksRewardedAd.Listener {
        // The listener is built once and reused by every later load. destroy clears it, so a fresh
        // one is made after that.
        if (rewardedListener == null) {
            rewardedListener =
                object : ZucksRewardedAd.Listener {
                    override fun onLoaded(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onLoaded")

                        notifyPrepareSuccess()
                    }

                    override fun onLoadFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onLoadFailed code: " + error.code)

                        // The failure is both sent with the SDK error code and passed to
                        // notifyLoadFail, in that order.
                        sendLoadFail(adNetworkKey, errorCode = error.code, isCache = true)

                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode = error.code))
                    }

                    override fun onClicked(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onClicked")
                    }

                    override fun onOpened(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onOpened")
                    }

                    override fun onStarted(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onStarted")

                        notifyStartPlaying()
                    }

                    override fun onShouldReward(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onShouldReward")

                        // The finish is tied to the SDK reward signal rather than to closing, so a
                        // video closed before this callback never reports finishing.
                        notifyFinishPlaying()
                    }

                    override fun onPlaybackFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onPlaybackFailed code: " + error.code)

                        notifyFailedPlaying(error.code)
                    }

                    override fun onClosed(ad: ZucksRewardedAd) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: ZucksRewardedAd.Listener.onClosed")

                        notifyAdClose()

                        // notifyAdClose is called before afterAdClosed, so listeners hear of the
                        // close before the base class post-close handling runs.
                        afterAdClosed()
                    }
                }
        }

        return rewardedListener!!
    }

    // インタースティシャル
    private fun obtainInterstitialListener(): AdFullscreenInterstitialListener {
        if (interstitialListener == null) {
            interstitialListener =
                object : AdFullscreenInterstitialListener() {
                    override fun onReceiveAd() {
                        super.onReceiveAd()
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onReceiveAd")

                        notifyPrepareSuccess()
                    }

                    override fun onLoadFailure(e: Exception?) {
                        super.onLoadFailure(e)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onLoadFailure")

                        // The interstitial failure carries no error code, so only the key is
                        // reported.
                        sendLoadFail(adNetworkKey, isCache = true)

                        notifyLoadFail(AdNetworkError(adNetworkKey))
                    }

                    override fun onTapAd() {
                        super.onTapAd()
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onTapAd")
                    }

                    override fun onCloseAd() {
                        super.onCloseAd()
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onCloseAd")

                        // Interstitials have no reward callback, so closing counts as finishing
                        // playback and is reported just before the close notice.
                        notifyFinishPlaying()

                        notifyAdClose()

                        afterAdClosed()
                    }

                    override fun onCancelDisplayRate() {
                        super.onCancelDisplayRate()
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onCancelDisplayRate")
                    }

                    override fun onShowAd() {
                        super.onShowAd()
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onShowAd")

                        notifyStartPlaying()
                    }

                    override fun onShowFailure(e: Exception?) {
                        super.onShowFailure(e)
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdFullscreenInterstitialListener.onShowFailure")

                        notifyFailedPlaying()
                    }
                }
        }

        return interstitialListener!!
    }

    override fun preload() {
        // Re-entry guard: a second preload while one is loading is ignored instead of creating
        // another ad object.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")

            return
        }

        if (!StringNumberUtil.isEmpty(frameId)) {
            // With no current activity nothing is built and super.preload is not reached.
            AdfurikunSdk.getCurrentActivity()?.also { activity ->
                if (isInterstitial()) {
                    val ad = AdFullscreenInterstitial(activity, frameId, obtainInterstitialListener())

                    // The base preload step runs after the ad object exists but before load() is
                    // started.
                    super.preload()

                    ad.load()

                    interstitial = ad
                } else {
                    // obtainRewardedListener never returns null, so this block runs whenever there
                    // is an activity.
                    obtainRewardedListener()?.also { listener ->
                        val ad = ZucksRewardedAd(frameId, listener)

                        super.preload()

                        // The rewarded ad takes the activity at load time, while the interstitial
                        // received it in its constructor.
                        ad.load(activity)

                        rewardedAd = ad
                    }
                }
            }
        }
    }

    override fun play() {
        super.play()

        AdfurikunSdk.getCurrentActivity()?.also { activity ->
            if (isInterstitial()) {
                // If preload never built an ad, the field is null and show is skipped, yet
                // mIsPlaying below is still set.
                interstitial?.show()
            } else {
                rewardedAd?.show(activity)
            }

            // mIsPlaying is set whenever an activity exists, whichever branch ran and whether or
            // not show was called.
            mIsPlaying = true
        }
    }

    override fun isProvideTestMode(): Boolean {
        // テストモードがないので、毎回本番のリクエストと見なす
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.ZUCKS)
    }

    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isPrepared(): Boolean {
        // Readiness comes only from the ad type this worker is configured for, and a null ad
        // counts as not ready.
        val availability = if (isInterstitial()) {
            interstitial?.isLoaded ?: false
        } else {
            rewardedAd?.isAvailable ?: false
        }

        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $availability")

        return availability
    }

    override fun destroy() {
        super.destroy()

        rewardedAd = null
        rewardedListener = null

        // The interstitial is dismissed before its reference is cleared, while the rewarded ad is
        // only dereferenced.
        interstitial?.dismiss()
        interstitial = null
        interstitialListener = null
    }

}
