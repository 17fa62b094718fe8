/*
 * Adapts the maio video ad SDK to the AdNetworkWorker lifecycle. initWorker reads media_id and
 * spot_id from the options and initializes MaioAds with one cached listener. preload resets the
 * retry counter and then polls readiness every 3 seconds on the main thread until the spot can
 * show or the timeout runs out. play marks the worker as playing, registers the listener again and
 * shows the spot. The listener turns maio callbacks into start, complete, fail and close
 * notifications.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener

open class AdNetworkWorker_Maio(private val adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Set only by initWorker; while it is null or blank, preload does nothing and isPrepared
     * returns false.
     */
    private var spotId: String? = null
    private var maioAdsListener: MaioAdsListener? = null

    /**
     * Checks readiness once and, if the ad is not ready, schedules itself again 3 seconds later on
     * the main thread.
     */
    private fun retryPreload() {
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${logPrefix()} : preload() already loading. skip")
            return
        }

        val _spotId = spotId
        if (_spotId.isNullOrBlank()) {
            return
        }

        super.preload()

        // With a 30-second timeout, counts 0 to 9 each schedule a retry, because 0 to 27000 ms is
        // below 30000 ms. At count 10, 30000 >= 30000, so loading fails after ten retries.
        if (isPrepared()) {
            notifyPrepareSuccess()
        } else if (getRetryCount() * 3000L >= getTimeoutSeconds() * 1000L) {
            // Retries run every 3 seconds until the timeout (in seconds) is used up
            LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
            sendLoadFail(getAdNetworkKey(), 0, null, true)
            notifyLoadFail(AdNetworkError(getAdNetworkKey()))
        } else {
            setRetryCount(getRetryCount() + 1)

            AdfurikunSdk.runOnMainThread(Runnable {
                // Cleared before re-entering, because retryPreload returns early while mIsLoading
                // is true.
                mIsLoading = false
                retryPreload()
            }, 3000L)

            LogUtil.detail("adfurikun", "${logPrefix()}: !canShow() Retry")
        }
    }

    /**
     * Creates the listener on first use and returns the same instance afterwards, so init and play
     * register the same object.
     */
    private fun getMaioAdsListener(): MaioAdsListener {
        maioAdsListener?.let {
            return it
        }

        maioAdsListener = object : MaioAdsListener {
            override fun onChangedCanShow(zoneEid: String, canShow: Boolean) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onChangedCanShow: zoneEid:${zoneEid}, value:${canShow}")
            }

            override fun onClickedAd(zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onClickedAd: zoneEid:${zoneEid}")
            }

            override fun onClosedAd(zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onClosedAd: zoneEid:${zoneEid}")
                notifyAdClose()
                finishPlay()
            }

            override fun onFailed(reason: FailNotificationReason, zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onFailed: reason:${reason.name}, zoneEid:${zoneEid}")
                // Failures outside playback are only logged, so preload failures never reach the
                // play-fail path.
                if (mIsPlaying) {
                    notifyPlayFail(reason.ordinal, "")
                    finishPlay()
                }
            }

            override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onFinishedAd: zoneEid:${zoneEid}")
                // A skipped video reports no completion, so no reward-complete notification
                // follows a skip.
                if (!skipped) {
                    notifyPlayComplete()
                }
            }

            override fun onInitialized() {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onInitialized")
            }

            override fun onOpenAd(zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onOpenAd: zoneEid:${zoneEid}")
            }

            override fun onStartedAd(zoneEid: String) {
                LogUtil.debug("adfurikun", "${logPrefix()}: MaioAdsListener.onStartedAd: zoneEid:${zoneEid}")
                notifyPlayStart()
            }
        }
        return maioAdsListener!!
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Maio"
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: maio init")

        val _activity = AdfurikunSdk.getCurrentActivity()
        // Without a current activity, init is skipped silently and no init failure is reported.
        if (_activity != null) {
            val mediaId = getOptions()?.getString("media_id")

            // Only a null media_id is rejected; a blank one still reaches MaioAds.init.
            if (mediaId != null) {
                spotId = getOptions()?.getString("spot_id")
                val spotId = spotId

                // A missing or blank spot_id fails init even when media_id is present.
                if (!spotId.isNullOrBlank()) {
                    AdNetworkSetting.setMaio(mIsTestMode)
                    MaioAds.init(_activity, mediaId, getMaioAdsListener())
                    MaioAds.setMaioAdsListener(getMaioAdsListener())

                    mSdkVersion = MaioAds.getSdkVersion()
                    LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                } else {
                    val message = "${logPrefix()}: init is failed. spot_id is empty"
                    LogUtil.debug("adfurikun", message)
                    notifyInitFail(message)
                }
            } else {
                val message = "${logPrefix()}: init is failed. media_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
            }
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MAIO)
    }

    override fun isPrepared(): Boolean {
        val spotId = spotId
        val isPreparedSpotId = !spotId.isNullOrBlank()
        // Returns false while an ad is playing, even if maio reports that the spot can show.
        val result = isPreparedSpotId && MaioAds.canShow(spotId) && !mIsPlaying
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $result")
        return result
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun play() {
        super.play()
        mIsPlaying = true

        // Registers the listener again right before show, so callbacks for this play reach this
        // worker.
        MaioAds.setMaioAdsListener(getMaioAdsListener())
        MaioAds.show(spotId)
    }

    override fun preload() {
        // Each preload call starts a fresh timeout budget by zeroing the retry count.
        setRetryCount(0)
        retryPreload()
    }
}
