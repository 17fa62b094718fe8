/*
 * Wraps the Vungle SDK as a banner worker. initWorker reads application_id and
 * placement_reference_id from the options and starts Vungle once. preload resets the retry counter
 * and calls tryLoad, which re-polls every 3 seconds until Vungle reports initialized and no load
 * is running. A successful load stores the banner view in bannerView, which isPrepared, play and
 * getNativeAdView all read, and reports a banner or rectangle ad info marked as image media. Load
 * errors and clicks go upward through the base worker's notify methods, and the other play
 * callbacks are left empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.warren.AdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.a_2
import com.vungle.warren.f0_2
import com.vungle.warren.f_2
import com.vungle.warren.g_2

open class BannerWorker_Vungle(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Set in initWorker; tryLoad does nothing while it is null.
     */
    private var placementId: String? = null
    /**
     * Assigned only in the load success callback, so a non-null value is what isPrepared, play and
     * getNativeAdView treat as a loaded banner.
     */
    private var bannerView: f0_2? = null

    // 実際には使用してない
    private var adConfig: AdConfig? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun destroy() {
        super.destroy()

        // Calls l() on the banner view, if any, after the base cleanup; the field itself is left
        // set.
        bannerView?.l()
    }

    override fun preload() {
        // リトライの為、ここでゼロ初期化する
        mRetryTime = 0
        tryLoad()
    }

    override fun play() {
        val view = bannerView
        if (view != null) {
            // Only the first play while not on stage calls o() and starts the viewable checker;
            // repeat calls do nothing while isOnStage stays true.
            if (!isOnStage) {
                isOnStage = true
                bannerView?.o()
                createViewableChecker()
            }
        } else {
            // Playing before a successful load reports a play failure instead of touching a null
            // view.
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun isPrepared(): Boolean {
        // Prepared means only that a banner view was obtained; each check is logged.
        val result = bannerView != null

        LogUtil.debug("adfurikun", getLogPrefix() + ": try isPrepared: " + result)

        return result
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(rewardData: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(rewardData, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", getLogPrefix() + ": init")

        // Without an application context, initialization stops here with no failure notice.
        val context = AdfurikunSdk.getAppContext() ?: return
        // Set to Unit only once application_id is found, so the fallback at the end can tell a
        // missing options bundle or application_id apart from a placement problem, which reports
        // its own failure.
        var init: Unit? = null
        getOptions()?.let { bundle ->

            bundle.getString("application_id")?.let { applicationId ->

                // appToken, placementIdの有無チェック
                placementId = getOptions()?.getString("placement_reference_id")
                placementId?.let { placementId ->

                    if (h9.f_2.n(placementId)) {
                        val reason = "${getLogPrefix()}: init is failed. placement_id is empty"
                        LogUtil.debug("adfurikun", reason)
                        notifyInitFailed(reason)
                    } else {
                        AdNetworkSetting.setVungle()
                        // Vungle.init runs only when Vungle is not yet initialized; otherwise
                        // nothing more happens here and tryLoad can load at once.
                        if (!Vungle.isInitialized()) {
                            // INITIALIZING is saved before init and set back to NOTHING in each of
                            // the three callbacks, whatever the outcome.
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                            Vungle.init(applicationId, context, object : InitCallback {
                                override fun onSuccess() {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InitCallback.onSuccess")
                                    adConfig = AdConfig()
                                    adConfig?.let { config ->
                                        config.g(false)
                                        config.h(true)
                                    }
                                }

                                override fun onError(exception: a_2?) {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    // An init error is only logged, with no init failure notified,
                                    // so tryLoad keeps retrying until its timeout.
                                    LogUtil.debug_e("adfurikun", "${getLogPrefix()}: InitCallback.onError, reason: ${exception?.localizedMessage}")
                                }

                                override fun onAutoCacheAdAvailable(id: String?) {
                                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InitCallback.onAutoCacheAdAvailable")
                                }
                            })
                        }
                    }

                } ?: run {
                    val reason = "${getLogPrefix()}: init is failed. placement_id is empty"
                    LogUtil.debug("adfurikun", reason)
                    notifyInitFailed(reason)
                }

                // Marks that application_id was present, even when the placement check above
                // failed.
                init = Unit
            }
        }
        // Reached with init still null when there are no options or no application_id.
        init ?: run {
            val reason = "${getLogPrefix()}: init is failed. application_id is empty"
            LogUtil.debug("adfurikun", reason)
            notifyInitFailed(reason)
        }
    }

    /**
     * Waits for Vungle and for any running load by rescheduling itself on the main thread every
     * 3000 ms, counting attempts in mRetryTime.
     */
    private fun tryLoad() {
        // ロード中・初期化処理が終わってない時はロードを行わない
        if (!Vungle.isInitialized() || mIsLoading) {
            // With getRetryTimeoutSec() at 30, attempts at counts 0 to 9 reschedule, and the count
            // of 10 stops because 10 * 3000 >= 30 * 1000.
            if (mRetryTime * 3000L >= getRetryTimeoutSec() * 1000L) {
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                return
            }

            mRetryTime = mRetryTime + 1

            AdfurikunSdk.runOnMainThread(Runnable {
                // Clears the loading flag before retrying, so on the retry only Vungle's init
                // state can delay the load again.
                mIsLoading = false
                this@BannerWorker_Vungle.tryLoad()
            }, 3000L)

            LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
            return
        }

        // With no placement id this returns without loading or notifying anything.
        placementId?.let { placementId ->
            super.preload()

            // Holds off overlapping loads until onAdLoad or onError resets it.
            mIsLoading = true

            // A rectangle worker requests the MREC size, any other the standard banner size.
            val bannerRequest = f_2(if (isRectangle()) AdConfig.AdSize.VUNGLE_MREC else AdConfig.AdSize.BANNER)
            g_2.f(placementId, bannerRequest, object : LoadAdCallback {
                override fun onAdLoad(id: String) {
                    mIsLoading = false

                    // The view is fetched with the same placement and request used for the load;
                    // storing it is what makes isPrepared true.
                    bannerView = g_2.d(placementId, bannerRequest, object : PlayAdCallback {
                        override fun onAdEnd(placementId: String, completed: Boolean, muted: Boolean) {

                        }

                        override fun onAdEnd(id: String) {

                        }

                        override fun creativeId(creativeId: String) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: PlayAdCallback.creativeId, creativeId:$creativeId")
                        }

                        override fun onAdStart(id: String) {

                        }

                        override fun onAdViewed(id: String) {

                        }

                        override fun onAdClick(id: String) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: PlayAdCallback.onAdClick")
                            // Only this play callback reports back to the SDK; the others just log
                            // or do nothing.
                            notifyClick()
                        }

                        override fun onAdLeftApplication(id: String) {
                            LogUtil.debug("adfurikun", "${getLogPrefix()}: PlayAdCallback.onAdLeftApplication")
                        }

                        override fun onAdRewarded(id: String) {

                        }

                        override fun onError(id: String, exception: a_2?) {

                        }

                    })

                    val nativeAdInfo = if (isRectangle()) {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                    } else {
                        AdfurikunBannerAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                    }
                    // Tags the ad info as image media before it is handed to notifyLoadSuccess.
                    nativeAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name

                    notifyLoadSuccess(nativeAdInfo)

                    LogUtil.debug("adfurikun", "${getLogPrefix()}: LoadAdCallback.onAdLoad placementReferenceId:$id")
                }

                override fun onError(id: String?, exception: a_2?) {
                    mIsLoading = false

                    LogUtil.debug_e("adfurikun", "${getLogPrefix()}: LoadAdCallback.onError placementReferenceId:$id")
                    LogUtil.debug_e("adfurikun", "$exception")

                    // The error code is the result of b() on the exception, or 0 when the
                    // exception is null; the message may likewise be null.
                    notifyLoadError(getAdNetworkKey(), exception?.b() ?: 0, exception?.localizedMessage)

                }

            })
        }
    }
}
