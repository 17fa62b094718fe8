/*
 * Adapts the Mintegral splash SDK to the app-open worker contract. initWorker reads app_key,
 * app_id, placement_id and unit_id from mOptions, starts the SDK and builds one MBSplashHandler;
 * preload, isPrepared and destroy all work through that handler. Load results come back through a
 * single cached MBSplashLoadListener and become notifyLoadSuccess or notifyLoadError. play does
 * not show the ad here: it passes this worker to AdfurikunAppOpenAdActivity through a static field
 * and starts that activity, and onAdClose ends playback. initWorker must succeed first, or preload
 * does nothing and isPrepared returns false.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class AppOpenAdWorker_Mintegral(adNetworkKey: String) : AppOpenAdWorker() {

    override val adNetworkKey: String = adNetworkKey

    override val adNetworkName: String get() = "Mintegral"

    /**
     * Stays null until initWorker builds a handler, and is null again after destroy; internal
     * visibility lets other code in the module reach the same handler.
     */
    internal var mbSplashHandler: MBSplashHandler? = null

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    companion object {
        private const val LOG_TAG = "adfurikun"
    }

    override fun initWorker() {
        LogUtil.debug(LOG_TAG, tagName + ": init")

        // Without an application context the method returns at once, so no handler is built and
        // mSdkVersion is not set.
        val context = AdfurikunSdk.getAppContext() ?: return

        // A missing key becomes "" here, so an absent, empty or whitespace-only value fails the
        // isBlank check below.
        val appKey = mOptions?.getString("app_key") ?: ""
        val appId = mOptions?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val message = "$tagName: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug(LOG_TAG, message)
            AdfurikunEventTracker.sendSevereError(errorMessage = message, getInfo = mGetInfo)
        } else {
            val placementId = mOptions?.getString("placement_id") ?: ""
            val unitId = mOptions?.getString("unit_id") ?: ""
            if (placementId.isBlank() || unitId.isBlank()) {
                val message = "$tagName: init is failed. placement_id is empty or unit_id is empty"
                LogUtil.debug(LOG_TAG, message)
                AdfurikunEventTracker.sendSevereError(errorMessage = message, getInfo = mGetInfo)
            } else {
                val sdk = MBridgeSDKFactory.getMBridgeSDK()
                // If the SDK gives back no configuration map, no handler is created, but
                // mSdkVersion is still set further down.
                val map: Map<String, String>? = sdk.getMBConfigurationMap(appId, appKey)
                if (map != null) {
                    // AdNetworkSetting configures the SDK object before init is called on it.
                    AdNetworkSetting.setMintegral(context, sdk)
                    // The init result is only logged; building the handler goes ahead whether init
                    // succeeds or fails.
                    sdk.init(map, context, object :SDKInitStatusListener {
                        override fun onInitFail(message: String?) {
                            LogUtil.debug(LOG_TAG, "$tagName: SDKInitStatusListener.onInitFail message: $message")
                        }

                        override fun onInitSuccess() {
                            LogUtil.debug(LOG_TAG, "$tagName: SDKInitStatusListener.onInitSuccess")
                        }

                    })

                    val splashHandler = MBSplashHandler(placementId, unitId)
                    splashHandler.setOrientation(1)
                    // The listener is attached before any preLoad, so the first load result
                    // already reaches the worker.
                    splashHandler.setSplashLoadListener(getSplashLoadListener())

                    try {
                        // mAppLogoIcon is used as a drawable resource id; the logo is sized from
                        // the drawable's intrinsic size.
                        this.mAppLogoIcon?.let { resId ->
                            val drawable = ContextCompat.getDrawable(context, resId)
                            var width = drawable?.intrinsicWidth ?: 0
                            var height = drawable?.intrinsicHeight ?: 0
                            // A drawable with no intrinsic size, such as a colour drawable that
                            // reports -1, falls back to a 48 dp square converted to pixels, e.g.
                            // 96 x 96 px at density 2.0.
                            if (width <= 0 || height <= 0) {
                                val defaultLogoSizeDp = 48
                                val px = Util.convertDpToPx(context, defaultLogoSizeDp)
                                width = px
                                height = px
                            }
                            val imageView = ImageView(context)
                            imageView.setImageResource(resId)
                            splashHandler.setLogoView(imageView, width, height)
                        }
                    } catch (e: Exception) {
                    }

                    // The handler is published only after its listener and logo are set.
                    mbSplashHandler = splashHandler
                }

                mSdkVersion = "MAL_16.5.71"
            }
        }
    }

    override fun preload() {
        // A second preload while one is running is ignored, so no duplicate load is started.
        if (mIsLoading) {
            LogUtil.debug(LOG_TAG, "$tagName: preload - already loading... skip")
        } else {
            // Before init, or after destroy, there is no handler, so neither super.preload nor
            // preLoad runs.
            mbSplashHandler?.let { handler ->
                super.preload()
                handler.preLoad()
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness comes from the handler alone; with no handler the answer is false.
        val isPrepared = mbSplashHandler?.isReady() ?: false
        LogUtil.debug(LOG_TAG, "$tagName: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        // With no current activity the playing flags stay as they are and nothing is shown.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            mIsFailedPlaying = false
            mIsPlaying = true
            // The static field must be set before startActivity so the new activity can find this
            // worker.
            AdfurikunAppOpenAdActivity.sAdWorker = this
            activity.startActivity(Intent(activity, AdfurikunAppOpenAdActivity::class.java))
        }
    }

    /**
     * Calls onPlayFailed only when mIsFailedPlaying is still false, then always calls
     * notifyAdClose, so each close sends the close notification.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            onPlayFailed()
        }
        notifyAdClose()
    }

    override fun destroy() {
        super.destroy()

        // Releases the SDK handler and clears both fields; the next initWorker then builds a fresh
        // handler and listener.
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * Lazily creates one listener and hands back the same instance on later calls.
     */
    private fun getSplashLoadListener(): MBSplashLoadListener? {
        if (splashLoadListener == null) {
            splashLoadListener = object : MBSplashLoadListener {
                override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
                    LogUtil.debug(LOG_TAG, "$tagName: MBSplashLoadListener.onLoadSuccessed")
                    notifyLoadSuccess()
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
                    LogUtil.debug(LOG_TAG, "$tagName: MBSplashLoadListener.onLoadFailed code: $code, message: $message")
                    notifyLoadError(code, message)
                }

                override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {
                    LogUtil.debug(LOG_TAG, "$tagName: MBSplashLoadListener.isSupportZoomOut")
                }

            }
        }
        return splashLoadListener
    }
}
