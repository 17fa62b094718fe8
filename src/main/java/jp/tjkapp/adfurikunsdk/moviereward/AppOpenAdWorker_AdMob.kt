/*
 * Wraps the Google Mobile Ads AppOpenAd. initWorker reads ad_unit_id from mOptions. preload calls
 * AppOpenAd.load in portrait orientation, and the load callback stores the ad and reports success
 * or failure. play shows the stored ad on the current activity with a full-screen callback that
 * reports impression, show failure and dismissal. Both callbacks are created lazily, reused, and
 * cleared by destroy along with the ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdWorker_AdMob(override val adNetworkKey: String) : AppOpenAdWorker() {

    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null

    private var appOpenAd: AppOpenAd? = null

    private var adUnitId: String? = null

    private fun getOrCreateLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: AppOpenAdLoadCallback.onAdLoaded")
                    // Keeping the ad makes isPrepared true and gives play something to show.
                    appOpenAd = ad
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${adError.code}")
                    notifyLoadError(
                        errorCode = adError.code,
                        errorMessage = adError.message
                    )
                    // Drops any earlier ad so isPrepared turns false after a failed reload.
                    appOpenAd = null
                }
            }
        }
        return loadCallback
    }

    private fun getOrCreateFullScreenCallback(): FullScreenContentCallback? {
        if (fullScreenCallback == null) {
            fullScreenCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: FullScreenContentCallback.onAdDismissedFullScreenContent")
                    // A shown ad is not reused, so isPrepared stays false until the next
                    // successful load.
                    appOpenAd = null
                    // onPlayFailed is called here only when no show failure was reported for this
                    // showing, because notifyPlayFail sets mIsFailedPlaying.
                    if (!mIsFailedPlaying) {
                        onPlayFailed()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${adError.code}")
                    appOpenAd = null
                    notifyPlayFail(
                        errorCode = adError.code,
                        errorMessage = adError.message
                    )
                }

                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: FullScreenContentCallback.onAdImpression")
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.tagName}: FullScreenContentCallback.onAdShowedFullScreenContent")
                }
            }
        }
        return fullScreenCallback
    }

    override val adNetworkName: String
        get() = "AdMob"

    @Suppress("FunctionName")
    override fun destroy() {
        super.destroy()

        appOpenAd = null
        loadCallback = null
        fullScreenCallback = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "$tagName: init")

        adUnitId = mOptions?.getString("ad_unit_id")

        AdNetworkSetting.setAdMob()

        // A blank unit id is only logged and reported as a severe error; preload later still calls
        // load with an empty string through orEmpty.
        if (adUnitId.isNullOrBlank()) {
            val logMessage = "$tagName: init is failed. ad_unit_id is empty"
            LogUtil.debug("adfurikun", logMessage)
            AdfurikunEventTracker.sendSevereError(errorMessage = logMessage, getInfo = mGetInfo)
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            bundle,
            AdfurikunAdNetwork.AdNetwork.ADMOB
        )
    }

    override fun isPrepared(): Boolean {
        val isPrepared = appOpenAd != null
        LogUtil.debug("adfurikun", "$tagName: try isPrepared: $isPrepared")
        return isPrepared;
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()
        // Does nothing without a loaded ad or a current activity. The flags are reset before show,
        // so a failure from an earlier showing cannot suppress onPlayFailed().
        appOpenAd?.let { ad ->
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                mIsFailedPlaying = false
                ad.setFullScreenContentCallback(getOrCreateFullScreenCallback())
                ad.show(activity)
            }
        }
    }

    override fun preload() {
        // Prevents a second load request while one is already in progress.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "$tagName: preload - already loading... skip")
            return
        }
        // Without an app context nothing runs, not even super.preload, so no lookup event is sent.
        AdfurikunSdk.getAppContext()?.let { context ->
            getOrCreateLoadCallback()?.let { callback ->
                super.preload()
                AppOpenAd.load(
                    context,
                    adUnitId.orEmpty(),
                    AdRequest.Builder().build(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    callback
                )
            }
        }
    }

}
