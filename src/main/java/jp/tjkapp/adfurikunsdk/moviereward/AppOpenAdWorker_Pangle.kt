/*
 * Adapts Pangle app-open ads to the worker contract. initWorker checks appid and ad_slot_id and
 * starts PAGSdk. preload asks PAGAppOpenAd to load an ad for the slot, and the cached load
 * listener stores the result in appOpenAd. isPrepared checks that field. play shows the ad on the
 * current activity with a cached interaction callback and then clears the field, so each loaded ad
 * is used by play at most once. Show, dismiss and show-failure events map to notifyPlaySuccess,
 * notifyAdClose and notifyPlayFail.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

class AppOpenAdWorker_Pangle(adNetworkKey: String) : AppOpenAdWorker() {

    override val adNetworkKey: String = adNetworkKey

    override val adNetworkName: String get() = "Pangle"

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.PANGLE)
    }

    companion object {
        private const val LOG_TAG = "adfurikun"
    }

    /**
     * Set in initWorker even when the check fails; preload and isPrepared both require it to be
     * non-blank.
     */
    private var adSlotId: String? = null
    /**
     * Written by the load listener and cleared by play and destroy; non-null means an ad is ready
     * to show.
     */
    private var appOpenAd: PAGAppOpenAd? = null

    private var loadListener: PAGAppOpenAdLoadListener? = null
    private fun getLoadListener(): PAGAppOpenAdLoadListener? {
        if (loadListener == null) {
            loadListener = object : PAGAppOpenAdLoadListener {
                override fun onAdLoaded(ad: PAGAppOpenAd?) {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdLoadListener.onAdLoaded")
                    // A null ad is ignored: neither success nor error is reported for it.
                    ad?.let {
                        appOpenAd = it
                        notifyLoadSuccess()
                    }
                }

                override fun onError(code: Int, message: String?) {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdLoadListener.onError code: $code, message: $message")
                    notifyLoadError(code, message)
                }

            }
        }
        return loadListener
    }

    override fun initWorker() {
        LogUtil.debug(LOG_TAG, "$tagName: init")

        val context = AdfurikunSdk.getAppContext() ?: return

        val appId = mOptions?.getString("appid")
        // Both option values must be non-blank, or init stops with a severe error and the SDK is
        // not started.
        adSlotId = mOptions?.getString("ad_slot_id")
        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val message = "$tagName: init is failed. app_id or ad_slot_id is empty"
            LogUtil.debug_e(LOG_TAG, message)
            AdfurikunEventTracker.sendSevereError(errorMessage = message, getInfo = mGetInfo)
        } else {
            val builder = PAGConfig.Builder()
            // The logo resource id is passed to the builder as an Int before the config is built.
            mAppLogoIcon?.let {
                builder.appIcon(it.toInt())
            }
            builder.appId(appId)
            builder.useTextureView(true)
            // Test-mode settings are applied to the builder before build, so they are part of the
            // config handed to init.
            AdNetworkSetting.setPangle(builder, mIsTestMode)
            // The init callbacks only log; preload does not wait for init to finish.
            PAGSdk.init(context, builder.build(), object: PAGSdk.PAGInitCallback {
                override fun fail(code: Int, message: String?) {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGInitCallback.fail code: $code, message: $message")
                }

                override fun success() {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGInitCallback.success")
                }

            })
            // Falls back to an empty string when the SDK reports no version.
            mSdkVersion = PAGSdk.getSDKVersion() ?: ""
            LogUtil.debug(LOG_TAG, "$tagName: >>>>>> sdk_version:$mSdkVersion")
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug(LOG_TAG, "$tagName: preload - already loading... skip")
        } else {
            var slotId = adSlotId ?: ""
            if (!slotId.isBlank()) {
                // getLoadListener creates the listener on first use; the elvis return covers its
                // nullable return type.
                val loadListener = getLoadListener() ?: return

                super.preload()

                val request = PAGAppOpenRequest()
                // adnwTimeout is scaled by 1000 for the request, so a value of 5 gives 5000.
                request.setTimeout(adnwTimeout * 1000)
                PAGAppOpenAd.loadAd(slotId, request, loadListener)
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Both a slot id and a loaded ad are needed; after play clears appOpenAd this returns
        // false until the next load succeeds.
        val isPrepared = if (adSlotId.isNullOrBlank() || appOpenAd == null) false else true
        LogUtil.debug(LOG_TAG, "$tagName: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        // If there is no ad or no current activity, nothing is shown and no notification is sent.
        appOpenAd?.let { ad ->
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                mIsPlaying = true
                // The callback is attached before show so that onAdShowed reaches the worker.
                ad.setAdInteractionListener(getInteractionCallback())
                ad.show(activity)
            }
        }
        // Cleared whether or not the ad was shown, so the next play needs a new load.
        appOpenAd = null
    }

    override fun destroy() {
        super.destroy()

        // Dropping the cached listener and callback makes the getters create new instances on
        // later use.
        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }

    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null
    private fun getInteractionCallback(): PAGAppOpenAdInteractionCallback? {
        if (interactionCallback == null) {
            interactionCallback = object : PAGAppOpenAdInteractionCallback {
                override fun onAdShowed() {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdInteractionCallback.onAdShowed")
                    notifyPlaySuccess()
                }

                override fun onAdClicked() {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdInteractionCallback.onAdClicked")
                }

                override fun onAdDismissed() {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdInteractionCallback.onAdDismissed")
                    // Dismissal calls onPlayFailed and then notifyAdClose, in that order.
                    onPlayFailed()
                    notifyAdClose()
                }

                override fun onAdShowFailed(error: PAGErrorModel) {
                    LogUtil.debug(LOG_TAG, "$tagName: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")
                    notifyPlayFail(error.errorCode, error.errorMessage)
                }

            }
        }
        return interactionCallback
    }

}
