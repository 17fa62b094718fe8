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

    /**
     * Created lazily and reused across loads. destroy() clears it, so a later call builds a fresh
     * one.
     */
    private fun getOrCreateLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        if (loadCallback == null) {
            loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: AppOpenAdLoadCallback.onAdLoaded")
                    appOpenAd = ad
                    notifyLoadSuccess()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${adError.code}")
                    notifyLoadError(
                        errorCode = adError.code,
                        errorMessage = adError.message
                    )
                    // Cleared so isPrepared reports false after a failed load.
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
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: FullScreenContentCallback.onAdClicked")
                }

                override fun onAdDismissedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: FullScreenContentCallback.onAdDismissedFullScreenContent")
                    // The loaded ad serves one showing. isPrepared stays false until the next
                    // successful preload.
                    appOpenAd = null
                    // Skipped when notifyPlayFail ran during this showing.
                    if (!mIsFailedPlaying) {
                        l()
                    }
                    notifyAdClose()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${adError.code}")
                    appOpenAd = null
                    notifyPlayFail(
                        errorCode = adError.code,
                        errorMessage = adError.message
                    )
                }

                override fun onAdImpression() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: FullScreenContentCallback.onAdImpression")
                    notifyPlaySuccess()
                }

                override fun onAdShowedFullScreenContent() {
                    LogUtil.debug("adfurikun", "${this@AppOpenAdWorker_AdMob.s()}: FullScreenContentCallback.onAdShowedFullScreenContent")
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
        LogUtil.debug("adfurikun", "${s()}: init")

        // A missing id is only reported, and init continues. preload() then passes an empty string
        // as the unit id.
        adUnitId = A()?.getString("ad_unit_id")

        AdNetworkSetting.setAdMob()

        if (adUnitId.isNullOrBlank()) {
            val logMessage = "${s()}: init is failed. ad_unit_id is empty"
            LogUtil.debug("adfurikun", logMessage)
            AdfurikunEventTracker.sendSevereError(logMessage = logMessage, getInfo = mGetInfo)
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(
            bundle,
            AdfurikunAdNetwork.AdNetwork.ADMOB
        )
    }

    override val isPrepared: Boolean
        get() {
            val isPrepared = appOpenAd != null
            LogUtil.debug("adfurikun", "${s()}: try isPrepared: $isPrepared")
            return isPrepared;
        }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        super.play()
        // Does nothing without a loaded ad or a current activity. The flags are reset before show,
        // so a failure from an earlier showing cannot suppress l().
        appOpenAd?.let { ad ->
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                mIsFailedPlaying = false
                // Set before show so every event of this showing reaches this worker.
                ad.setFullScreenContentCallback(getOrCreateFullScreenCallback())
                ad.show(activity)
            }
        }
    }

    override fun preload() {
        // No second load is started while mIsLoading is set.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${s()}: preload - already loading... skip")
            return
        }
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
