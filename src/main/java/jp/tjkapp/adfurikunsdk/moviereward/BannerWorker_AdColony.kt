/*
 * Adapts AdColony banner and medium-rectangle ads to the banner worker contract. initWorker
 * configures AdColony on the current activity with app_id and keeps zone_id. preload requests an
 * AdColonyAdView sized by isRectangle(). The cached AdColonyAdViewListener stores the filled view
 * in adView and reports a banner or rectangle info object. play starts viewability checking only
 * once a view exists, and getNativeAdView hands that same view to the caller for placement. The
 * class is open, so subclasses can override this behaviour.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

open class BannerWorker_AdColony(adNetworkKey: String) : BannerWorker() {

    override val adNetworkKey: String = adNetworkKey

    override val adNetworkName: String get() = "AdColony"

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.ADCOLONY)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Without a loaded view, play reports PLAYER_ITEM_PLAY_FAILURE; calling play again while
     * already playing does not create a second viewable checker.
     */
    override fun play() {
        if (adView != null) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    companion object {
        private const val LOG_TAG = "adfurikun"
    }

    /**
     * Set by initWorker from the options; a blank value makes preload refuse to request an ad.
     */
    private var zoneId: String? = null
    private var adView: AdColonyAdView? = null
    override fun getNativeAdView(): View? {
        return adView
    }

    override fun initWorker() {
        LogUtil.debug(LOG_TAG, "$tagName: init")

        // With no current activity, init does nothing and no failure is reported.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            mOptions?.getString("app_id")?.let { appId ->
                zoneId = mOptions?.getString("zone_id")
                // A blank zone_id reports onInitFailed and skips configure, but the SDK version
                // below is still read.
                if (zoneId.isNullOrBlank()) {
                    val message = "$tagName: init is failed. zone_id & all_zones is empty"
                    LogUtil.debug_e(LOG_TAG, message)
                    onInitFailed(message)
                } else {
                    val options = AdColonyAppOptions()
                    AdNetworkSetting.setAdColony(options, mIsTestMode)
                    AdColony.configure(activity, options, appId)
                }

                mSdkVersion = AdColony.getSDKVersion()
                LogUtil.debug(LOG_TAG, "$tagName: >>>>>> sdk_version:$mSdkVersion")

            } ?: run {
                val message = "$tagName: init is failed. app_id is empty"
                LogUtil.debug_e(LOG_TAG, message)
                onInitFailed(message)
            }
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug(LOG_TAG, "$tagName: preload - already loading... skip")
        } else if (zoneId.isNullOrBlank()) {
            LogUtil.debug(LOG_TAG, "$tagName: preload - zone_id is null. can not init")
        } else {
            super.preload()
            // mIsLoading is set right after super.preload, so a second preload is skipped until
            // loading ends.
            mIsLoading = true
            // For example, a rectangle worker asks for MEDIUM_RECTANGLE, and any other worker asks
            // for BANNER.
            val size = if (isRectangle()) AdColonyAdSize.MEDIUM_RECTANGLE else AdColonyAdSize.BANNER
            AdColony.requestAdView(zoneId, getAdListener(), size)
        }
    }

    override fun isPrepared(): Boolean {
        // Ready means only that a filled view has been stored; the view is kept until destroy.
        val isPrepared = adView != null
        LogUtil.debug(LOG_TAG, "$tagName: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun destroy() {
        super.destroy()

        // The view is destroyed and cleared, so isPrepared returns false and play reports a
        // failure afterwards.
        adView?.destroy()
        adView = null
    }

    private var adListener: AdColonyAdViewListener? = null
    /**
     * Lazily creates one listener and reuses it for every request.
     */
    fun getAdListener(): AdColonyAdViewListener {
        if (adListener == null) {
            adListener = object : AdColonyAdViewListener() {
                override fun onClicked(adColonyAdView: AdColonyAdView?) {
                    super.onClicked(adColonyAdView)
                    LogUtil.debug(LOG_TAG, "$tagName: onClicked")
                    notifyClick()
                }

                override fun onClosed(adColonyAdView: AdColonyAdView?) {
                    super.onClosed(adColonyAdView)
                    LogUtil.debug(LOG_TAG, "$tagName: onClosed")
                }

                override fun onLeftApplication(adColonyAdView: AdColonyAdView?) {
                    super.onLeftApplication(adColonyAdView)
                    LogUtil.debug(LOG_TAG, "$tagName: onLeftApplication")
                }

                override fun onOpened(adColonyAdView: AdColonyAdView?) {
                    super.onOpened(adColonyAdView)
                    LogUtil.debug(LOG_TAG, "$tagName: onOpened")
                }

                // The filled view replaces any earlier one, and the info type follows isRectangle,
                // built with the view's zone id.
                override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
                    LogUtil.debug(LOG_TAG, "$tagName: onRequestFilled")
                    adView = adColonyAdView
                    val info =  if (isRectangle()) AdfurikunRectangleAdInfo(this@BannerWorker_AdColony, adNetworkKey, adColonyAdView.zoneId) else AdfurikunBannerAdInfo(this@BannerWorker_AdColony, adNetworkKey, adColonyAdView.zoneId)
                    notifyLoadSuccess(info)
                }

                // No fill is reported twice, to sendLoadFail and to notifyLoadFail, both with "no
                // fill"; adView is left as it was.
                override fun onRequestNotFilled(zone: AdColonyZone?) {
                    super.onRequestNotFilled(zone)
                    LogUtil.debug(LOG_TAG, "$tagName: onRequestNotFilled")
                    sendLoadFail(adNetworkKey, errorMessage = "no fill")
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = "no fill"))
                }

            }
        }
        // The cast turns the nullable field into the non-null return type; the field is assigned
        // above whenever it was null.
        return adListener as AdColonyAdViewListener
    }
}
