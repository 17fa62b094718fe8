/*
 * Wraps a Zucks AdBanner as a banner worker. initWorker reads frame_id and, if an activity is
 * current, builds the banner with a lazily created listener and wraps it in a FrameLayout. preload
 * asks the banner to load, and the listener reports success, no fill and clicks, while adReceived
 * records that an ad arrived. play only starts the viewable checker, and destroy releases the
 * banner, the container and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import h9.f_2
import net.zucks.listener.AdBannerListener
import net.zucks.view.AdBanner

open class BannerWorker_Zucks(private val adNetworkKey: String) : BannerWorker() {

    private var bannerListener: AdBannerListener? = null
    /**
     * Defaults to an empty string when the option is missing; it is also the ad id put in the
     * reported ad info.
     */
    private var frameId: String = ""
    private var adBanner: AdBanner? = null
    /**
     * Set once an ad is received; together with adBanner it decides isPrepared.
     */
    private var adReceived: Boolean = false
    private var container: FrameLayout? = null
    /**
     * Builds the listener on first use and returns that same instance afterwards, until destroy
     * clears it.
     */
    private fun getBannerListener(): AdBannerListener? {

        if (null == bannerListener) {

            bannerListener = object : AdBannerListener() {
                override fun onFailure(banner: AdBanner?, exception: Exception?) {
                    super.onFailure(banner, exception)
                    LogUtil.detail("adfurikun", getLogPrefix() + ": AdBannerListener.onFailure")

                    // A failure is both sent and notified with the fixed message "no fill",
                    // whatever exception the banner passed.
                    sendLoadFail(getAdNetworkKey(),
                                 errorMessage = "no fill")
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = "no fill"))
                }

                override fun onReceiveAd(banner: AdBanner?) {
                    super.onReceiveAd(banner)
                    LogUtil.detail("adfurikun", getLogPrefix() + ": AdBannerListener.onReceiveAd")
                    val nativeAdInfo = if (isRectangle()) {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Zucks, getAdNetworkKey(), frameId)
                    } else {
                        AdfurikunBannerAdInfo(this@BannerWorker_Zucks, getAdNetworkKey(), frameId)
                    }
                    notifyLoadSuccess(nativeAdInfo)

                    adReceived = true
                }

                override fun onTapAd(banner: AdBanner?) {
                    super.onTapAd(banner)
                    LogUtil.detail("adfurikun", getLogPrefix() + ": AdBannerListener.onTapAd")
                }

                override fun onBackApplication(banner: AdBanner?) {
                    super.onBackApplication(banner)
                    LogUtil.detail("adfurikun", getLogPrefix() + ": AdBannerListener.onBackApplication")
                    // Clicks are reported when the user comes back to the app, not on tap; onTapAd
                    // only logs.
                    notifyClick()
                }
            }
        }
        return bannerListener
    }

    override fun destroy() {
        super.destroy()
        adBanner?.destroy()
        adBanner = null

        container?.removeAllViews()
        container = null
        // Clearing the listener means a later initWorker builds a fresh one.
        bannerListener = null
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - already loading... skip")
            return
        }
        // Does nothing when initWorker built no banner, for example when no activity was current.
        adBanner?.let { adBannerLoad ->
            super.preload()
            adBannerLoad.load()
        }
    }

    override fun play() {
        val adBannerPlay = adBanner
        if (adBannerPlay != null) {
            if (!isOnStage) {
                isOnStage = true
                // No view call is needed here; the banner already sits inside the container built
                // in initWorker.
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    override fun getNativeAdView(): View? {
        // Returns the wrapping FrameLayout, not the banner itself.
        return container
    }

    override fun isPrepared(): Boolean {
        val result = adBanner != null && adReceived

        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + result)

        return result
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(rewardData: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(rewardData, AdfurikunAdNetwork.AdNetwork.ZUCKS)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")
        frameId = getOptions()?.getString("frame_id") ?: ""
        // When f_2.n returns true for frameId, init fails and no banner is built.
        if (f_2.n(frameId)) {
            val reason = "${getLogPrefix()}: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", reason)
            notifyInitFailed(reason)
            return
        }
        // Without a current activity, init ends with no banner and no failure notice, so
        // isPrepared stays false.
        AdfurikunSdk.currentActivity?.let { act ->
            adBanner = AdBanner(act, frameId, getBannerListener())
            container = FrameLayout(act)
            container?.addView(adBanner)
        }
    }
}
