/*
 * Wraps a Mintegral advanced native ad handler as a NativeAdWorker. initWorker reads the app,
 * placement and unit ids from mOptions, starts the Mintegral SDK and builds the handler, wiring in
 * a lazily created listener. preload asks the handler to load. The listener's success callback
 * stores nativeAdInfo, and isPrepared needs both that and the handler's view. setup and
 * changeAdSize size the view through calcFixedAspectSize, and play and resume resume playback.
 * destroy releases the handler and clears the shared state, after which preload does nothing until
 * initWorker builds a handler again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener

class NativeAdWorker_Mintegral(override val adNetworkKey: String) : NativeAdWorker() {

    /**
     * Created only by initWorker; every other method uses it null-safely, so calls before init or
     * after destroy have no effect.
     */
    private var handler: MBNativeAdvancedHandler? = null
    /**
     * Set by onLoadSuccessed and cleared by destroy; isPrepared requires it to be non-null.
     */
    private var nativeAdInfo: AdfurikunNativeAdInfo? = null

    override val adNetworkName: String
        get() = "Mintegral"

    /**
     * Null until initWorker has built the handler, and again after destroy.
     */
    override val nativeAdView: View?
        get() = handler?.getAdViewGroup()

    override fun changeAdSize(width: Int, height: Int) {
        layoutAdView(width, height)
    }

    override fun destroy() {
        super.destroy()
        handler?.release()
        handler = null
        // The adListener getter rebuilds a listener whenever the field is null, so this only drops
        // the current instance.
        adListener = null
        nativeAdInfo = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", logTag() + ": init")

        // Without a current activity, init returns silently with no notifyInitFail, leaving
        // handler null.
        val currentActivity = AdfurikunSdk.getCurrentActivity() ?: return
        val appKey = (mOptions?.getString(AdNetworkSetting.KEY_APP_KEY) ?: "")
        val appId = (mOptions?.getString(AdNetworkSetting.KEY_APP_ID) ?: "")

        // isBlank also rejects missing keys, which the elvis operators above turned into empty
        // strings.
        if (appKey.isBlank() || appId.isBlank()) {
            val errorMsg = logTag() + ": init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", errorMsg)
            notifyInitFail(errorMsg)
            return
        }

        val placementId = (mOptions?.getString(AdNetworkSetting.KEY_PLACEMENT_ID) ?: "")
        val unitId = (mOptions?.getString(AdNetworkSetting.KEY_UNIT_ID) ?: "")

        if (placementId.isBlank() || unitId.isBlank()) {
            val errorMsg = logTag() + ": init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", errorMsg)
            notifyInitFail(errorMsg)
            return
        }

        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // If the configuration map is null, setMintegral and SDK init are skipped, but the handler
        // below is still built.
        val map = sdk.getMBConfigurationMap(appId, appKey)

        map?.let {
            AdNetworkSetting.setMintegral(currentActivity, sdk)

            // Both init outcomes are only logged, and nothing here waits for them before building
            // the handler.
            sdk.init(map, currentActivity.applicationContext, object: SDKInitStatusListener {
                override fun onInitFail(msg: String?) {
                    LogUtil.debug("adfurikun", "${logTag()}: SDKInitStatusListener.onInitFail message: $msg")
                }

                override fun onInitSuccess() {
                    LogUtil.debug("adfurikun", "${logTag()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }

        val handler = MBNativeAdvancedHandler(
            currentActivity,
            placementId,
            unitId
        ) 

        handler.let { h ->
            h.setAdListener(adListener)
            // Worked example: if convertDpToPx returns 320 and 180, the ratio is about 1.78, which
            // is above 1.28, so the width becomes 180 * 1.28 = 230 and the size is 230x180.
            val (w, y) = calcFixedAspectSize(
                Util.convertDpToPx(currentActivity, 320),
                Util.convertDpToPx(currentActivity, 180)
            )
            h.setNativeViewSize(w, y)
            h.setCloseButtonState(MBMultiStateEnum.negative)
            // start muted
            h.setPlayMuteState(1)

            h.autoLoopPlay(3)
        }

        this.handler = handler
        mSdkVersion = "MAL_16.5.71"
    }

    override fun isCheckParams(extras: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(extras, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isPrepared(): Boolean {
        // Both the handler's view and the info stored by onLoadSuccessed must exist.
        val prepare = (handler?.getAdViewGroup() != null) && (nativeAdInfo != null)
        LogUtil.debug("adfurikun", "${logTag()}: try isPrepared: $prepare")
        return prepare
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun pause() {
        super.pause()
        handler?.onPause()
    }

    override fun play() {
        super.play()

        val movieOptions = AdfurikunMovieOptions
        // 2 is used for enabled sound and 1 for disabled, the same value initWorker starts with;
        // other statuses leave the mute state unchanged.
        if (movieOptions.getSoundStatus() == AdfurikunSdk.Sound.ENABLE) {
            handler?.setPlayMuteState(2)
        } else if (movieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
            handler?.setPlayMuteState(1)
        }

        handler?.apply { 
            onResume() 
        }

        // Re-centres only when the view already has FrameLayout params, as layoutAdView sets;
        // otherwise the layout is left alone.
        val params = (nativeAdView?.layoutParams as? FrameLayout.LayoutParams)
        params?.let {
            it.gravity = Gravity.CENTER
            nativeAdView?.layoutParams = it
        }
    }

    override fun preload() {
        // Without a handler, neither the base preload nor a load happens.
        handler?.let { h ->
            super.preload()
            h.load()
        }
    }

    override fun resume() {
        super.resume()
        handler?.apply {
            onResume()
        }
    }

    override fun setup(width: Int, height: Int) {
        layoutAdView(width, height)
    }

    /**
     * Built once on first read and reused; destroy nulls it, so the next read builds a new one.
     */
    private var adListener: NativeAdvancedAdListener? = null
        get() {
            field?.let {
                // do nothing
            } ?: run {
                field = object: NativeAdvancedAdListener {

                    override fun closeFullScreen(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onClick(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        this@NativeAdWorker_Mintegral.notifyClick()
                    }

                    override fun onClose(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onLeaveApp(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }

                    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                        // The failure is both sent and notified, with the network's message as the
                        // error text.
                        sendLoadFail(adNetworkKey, errorMessage = message)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = message))
                    }

                    override fun onLoadSuccessed(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        // A null ids skips both the notification and nativeAdInfo, so isPrepared
                        // stays false.
                        ids?.let {
                            val info = AdfurikunNativeAdInfo(this@NativeAdWorker_Mintegral, adNetworkKey, it.placementId)
                            notifyLoadSuccess(info)
                            nativeAdInfo = info
                        }
                    }

                    override fun onLogImpression(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                        // For this network, the impression callback is what reports movie start.
                        notifyMovieStart()
                    }

                    override fun showFullScreen(ids: MBridgeIds?) {
                        LogUtil.debug("adfurikun", "${logTag()}: NativeAdvancedAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    }
                }
            }
            return field
        }

    // fits the size into an aspect ratio of at most 1.28
    private fun calcFixedAspectSize(width: Int, height: Int): Pair<Int, Int> {
        val w = width.toFloat()
        val h = height.toFloat()
        val maxAspect = 1.28f
        var resultW: Int = width
        var resultH: Int = height
        // Both branches end with width/height of 1.28, up to truncation. For example, 100x100 has
        // ratio 1.0 and takes the else branch, where height = 100 / 1.28 * 1 = 78, giving 100x78.
        // A height of 0 makes the ratio infinite, so the width becomes 0.
        w.div(h).apply {
            if (this > maxAspect) {
                resultW = (w / this * maxAspect).toInt()
            } else {
                resultH = (h / maxAspect * this).toInt()
            }
        }
        return resultW to resultH
    }

    private fun layoutAdView(width: Int, height: Int) {
        val (w, h) = calcFixedAspectSize(width, height)
        val params = FrameLayout.LayoutParams(w, h)
        params.gravity = Gravity.CENTER
        // Applied only when the handler exists, so setup before initWorker has no effect.
        handler?.adViewGroup?.layoutParams = params
    }
}
