/*
 * Wraps a nend AdViewRemover as a BannerWorker. initWorker builds and sizes the view from the
 * api_key and adspot_id options and attaches one cached NendAdInformationListener. preload loads
 * the view while an activity is current, and the listener reports results through
 * notifyLoadSuccess, notifyLoadFail and notifyClick. mIsLoading serves as the loaded flag here:
 * loadNendAd clears it before each load, onReceiveAd sets it, and isPrepared reads it together
 * with the view. pause and resume are forwarded to the view after the base class handles them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import nend.AdViewRemover
import nend.NendAdInformationListener

class BannerWorker_Nend(private val adNetworkKey: String) : BannerWorker() {
    /**
     * Built only when both options are non-blank; getNativeAdView hands it out for display.
     */
    private var nendAdView: AdViewRemover? = null
    private var adListener: NendAdInformationListener? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.NEND)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logPrefix() + ": init")

        AdfurikunSdk.getAppContext()?.let { context ->
            val api_key = mOptions?.getString("api_key")
            val adspot_id = mOptions?.getString("adspot_id")
            // Null and blank values are both rejected; adspot_id must also parse as an Int, since
            // toInt() throws NumberFormatException otherwise.
            if (api_key != null && !api_key.isBlank() && adspot_id != null && !adspot_id.isBlank()) {
                nendAdView = AdViewRemover(context, adspot_id.toInt(), api_key)
                nendAdView?.run {
                    // Same sizing rule as other banner slots: 300x250 dp for rectangles, 320x50 dp
                    // otherwise, converted to pixels.
                    layoutParams = ViewGroup.LayoutParams(Util.convertDpToPx(context, if (isRectangle()) 300 else 320), Util.convertDpToPx(context, if (isRectangle()) 250 else 50))
                    setListener(getNendAdListener())
                }
            } else {
                var failedMes = logPrefix() + ": init is failed. api_key or spot_id is empty"
                LogUtil.debug("adfurikun", failedMes)
                notifyInitFail(failedMes)
            }
        }
    }

    override fun pause() {
        super.pause()
        nendAdView?.pause()
        LogUtil.detail("adfurikun", logPrefix() + ": pause")
    }

    override fun resume() {
        super.resume()
        nendAdView?.resume()
        LogUtil.detail("adfurikun", logPrefix() + ": resume")
    }

    override fun play() {
        if (nendAdView == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        } else {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        }
    }

    override fun preload() {
        loadNendAd()
    }

    override fun getNativeAdView(): View? {
        return nendAdView
    }

    override fun isPrepared(): Boolean {
        // mIsLoading is true only between onReceiveAd and the next loadNendAd, so this reports a
        // finished load rather than one in progress.
        val fullNetwork = (nendAdView != null && mIsLoading)
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $fullNetwork")
        return fullNetwork
    }

    override fun destroy() {
        super.destroy()

        nendAdView?.apply {
            nendAdView = null
        }
    }

    private fun loadNendAd() {
        // With no current activity the call does nothing, not even the base preload.
        AdfurikunSdk.getCurrentActivity()?.let {
            super.preload()
            // Cleared after super.preload so that a previous success no longer counts as prepared
            // while this load runs.
            mIsLoading = false
            nendAdView?.load()
        }
    }

    /**
     * Lazily creates and caches the listener, so repeated initWorker calls attach the same
     * instance.
     */
    private fun getNendAdListener(): NendAdInformationListener? {
        if (null == adListener) {
            adListener = object : NendAdInformationListener {
                override fun onReceiveAd(nendadview: AdViewRemover) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onReceiveAd")

                    // The ad info carries an empty id and is marked as an image ad before it is
                    // announced.
                    val nendAdInfo = if (isBanner()) { AdfurikunBannerAdInfo(this@BannerWorker_Nend, adNetworkKey, "") }
                    else { AdfurikunRectangleAdInfo(this@BannerWorker_Nend, adNetworkKey, "") }
                    nendAdInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(nendAdInfo)
                    mIsLoading = true
                }

                override fun onFailedToReceiveAd(nendAdView: AdViewRemover) {
                    // The error is read from the view passed to the callback, and its message goes
                    // to both sendLoadFail and notifyLoadFail.
                    val errorNo = nendAdView.nendError
                    sendLoadFail(adNetworkKey, msg = errorNo.message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, msg = errorNo.message))
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onFailedToReceiveAd errorMessage=${errorNo.message}")
                }

                override fun onInformationButtonClick(nendAdView: AdViewRemover) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onInformationButtonClick")
                }

                override fun onDismissScreen(nendAdView: AdViewRemover) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onDismissScreen")
                }

                override fun onClick(nendAdView: AdViewRemover) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onClick")
                    notifyClick()
                }
            }
        }

        return adListener
    }
}
