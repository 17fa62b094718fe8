/*
 * Adapts the Five SDK's native ad to the worker base class. initWorker reads app_id and slot_id
 * from the options bundle, initializes the SDK singleton if needed and records its version.
 * preload resets a retry counter, and postPreload then polls every DELAY_RETRY ms until the SDK is
 * initialized and a slot id exists, giving up once the retries reach the timeout. After that it
 * creates a FiveAdNative on the UI thread, with a lazily built listener that turns SDK callbacks
 * into load, click, movie start and finish notifications. isPrepared reads the ad's state, and
 * destroy drops both the ad and the listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState

import java.util.EnumSet

class NativeAdWorker_6018 : NativeAdWorker() {

    /**
     * Set only in initWorker; postPreload keeps retrying while it is null or blank.
     */
    private var slotId: String? = null
    private var adListener: FiveAdListener? = null
    /**
     * Replaced on each load attempt in postPreload, read by isPrepared, and handed to FiveParts
     * when a load succeeds.
     */
    var nativeAd: FiveAdNative? = null

    /**
     * Builds the listener on first access and caches it in adListener, so every ad created by
     * postPreload shares one instance until destroy clears it.
     */
    private val mAdListener: FiveAdListener
        get() {
            if (adListener == null) adListener = object : FiveAdListener {
                override fun onFiveAdClick(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdClick")
                    notifyClick()
                }

                override fun onFiveAdClose(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdClose")
                }

                override fun onFiveAdError(adInstance: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdError slotId:${adInstance.slotId}, errorCode:${errorCode}")
                    // Any SDK error is reported as a load failure, with the error code's text as
                    // the message.
                    sendLoadFail(adNetworkKey, errorMessage = "$errorCode")
                }

                override fun onFiveAdImpressionImage(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdImpressionImage")
                    // Viewability checking starts from the image impression callback, not from
                    // onFiveAdStart.
                    createViewableChecker()
                }

                override fun onFiveAdLoad(adInstance: FiveAdInterface) {
                    val slotIdTmp = adInstance.slotId
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdLoad slotId:${slotIdTmp}")
                    // Both branches pass the current nativeAd field to FiveParts, not adInstance;
                    // only the movie-native branch tags a media type.
                    if (isNativeAd()) {
                        val noticeList = FiveParts(this@NativeAdWorker_6018, nativeAd = nativeAd)
                        val movieNAdInfo = AdfurikunMovieNativeAdInfo(this@NativeAdWorker_6018, adNetworkKey, slotIdTmp, noticeList)
                        // For example, a MOVIE creative yields "Movie", and any type other than
                        // MOVIE or IMAGE yields "Unknown".
                        val mediaStatus = when (adInstance.creativeType) {
                            CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                            CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                            else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                        }
                        movieNAdInfo.setMediaTypeStatus(mediaStatus)
                        notifyLoadSuccess(movieNAdInfo)
                    } else {
                        val noticeList = FiveParts(this@NativeAdWorker_6018, nativeAd = nativeAd)
                        val imageNAdInfo = AdfurikunRectangleAdInfo(this@NativeAdWorker_6018, adNetworkKey, slotIdTmp, noticeList)
                        notifyLoadSuccess(imageNAdInfo)
                    }
                }

                override fun onFiveAdPause(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdPause")
                }

                override fun onFiveAdRecover(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdRecover")
                }

                override fun onFiveAdReplay(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdReplay")
                    // The flag makes onFiveAdStart and onFiveAdViewThrough skip their
                    // notifications, so a replay is not reported as a new start or finish; this
                    // class never sets it back to false.
                    setReplaying(true)
                }

                override fun onFiveAdResume(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdResume")
                }

                override fun onFiveAdStall(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdStall")
                }

                override fun onFiveAdStart(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdStart: slotId:${adInstance.slotId}")
                    if (isReplaying().not()) {
                        notifyMovieStart()
                    }
                }

                override fun onFiveAdViewThrough(adInstance: FiveAdInterface) {
                    LogUtil.debug(TAG, "${logPrefix()}: FiveAdListener.onFiveAdViewThrough")
                    if (isReplaying().not()) {
                        notifyMovieFinish(true)
                    }
                }
            }
            return adListener!!
        }

    override fun initWorker() {
        LogUtil.debug(TAG, "${logPrefix()}: init")
        // With no activity it returns early, so setPackageName below is skipped as well.
        val act = getCurrentActivity() ?: return
        val appId = getOptions()?.getString("app_id")
        if (appId != null) {
            slotId = getOptions()?.getString("slot_id")
            if (slotId.isNullOrBlank().not()) {
                // FiveAd is a process-wide singleton, so only the worker that initializes it first
                // supplies the app id, formats and test flag.
                if (FiveAd.isInitialized().not()) {
                    val config = FiveAdConfig(appId)
                    config.formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                    // SDK-wide network test mode forces test ads whatever this worker's
                    // mIsTestMode is.
                    config.isTest = if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode

                    FiveAd.initialize(act, config)
                }
                val sdkVersionTmp = FiveAd.getSingleton().version
                mSdkVersion = "$sdkVersionTmp"
                LogUtil.debug(TAG, "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            } else {
                LogUtil.debug_e(TAG, "${logPrefix()}: init is failed. slot_id is empty")
            }
        } else {
            LogUtil.debug_e(TAG, "${logPrefix()}: init is failed. app_id is empty")
        }
        // Runs whether or not app_id and slot_id were present, as long as an activity exists.
        val packName = getOptions()?.getString("package_name")
        setPackageName(packName)
    }

    override fun isEnable(): Boolean {
        return isEnable(adNetworkKey, NATIVE_CLASS_NAME)
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            options ?: return false
            val appId = options.getString("app_id")
            val slotId = options.getString("slot_id")
            // Both ids must pass validation; any exception while reading the bundle counts as
            // invalid.
            return isAdNetworkParamsValid(appId) && isAdNetworkParamsValid(slotId)
        } catch (ex: Exception) {
        }
        return false
    }

    override fun getAdNetworkKey(): String {
        return "6018"
    }

    override fun getAdNetworkName(): String {
        return "Five Custom"
    }

    override fun isPrepared(): Boolean {
        // A null ad or one still LOADING gives false; only LOADED counts.
        val tmp = nativeAd?.state == FiveAdState.LOADED
        LogUtil.debug(TAG, "${logPrefix()}: try isPrepared: ${tmp}")
        return tmp
    }

    override fun preload() {
        // Resetting the count gives each preload call a full timeout window.
        setRetryCount(0)
        postPreload()
    }

    private fun postPreload() {
        val act = getCurrentActivity() ?: return

        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // 初期化されず、またはslotIdが空文字列の場合は時間切れになるまでリトライ
            if (getRetryCount() * DELAY_RETRY >= getTimeoutSec() * 1000L) {
                LogUtil.detail(TAG, "${logPrefix()}: Retry Time Out")
                return // Time Out
            }
            setRetryCount(getRetryCount() + 1)
            AdfurikunSdk.runOnMainThread(Runnable {
                // The loading flag is cleared on every scheduled pass while waiting for
                // initialization.
                setMIsLoading(false)
                postPreload()
            }, DELAY_RETRY)
            LogUtil.detail(TAG, "${logPrefix()}: !isInitialized() Retry")
            return
        }

        val state = nativeAd?.state ?: FiveAdState.NOT_LOADED
        // Avoids replacing an ad that is loading or loaded; in any other state a fresh
        // FiveAdNative is created.
        if (state === FiveAdState.LOADING || state === FiveAdState.LOADED) {
            return
        }
        // The blank check above already rules out null; this only gives the lambda a non-null
        // value.
        val str = slotId ?: return
        try {
            // Creation and listener registration run on the UI thread; exceptions thrown inside
            // the posted block are not caught by this try.
            act.runOnUiThread {
                nativeAd = FiveAdNative(act, str)
                val nativeAd = nativeAd
                if (nativeAd != null) {
                    nativeAd.setListener(mAdListener)
                    nativeAd.loadAdAsync()
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * No view is supplied here; the loaded ad reaches callers through FiveParts in onFiveAdLoad.
     */
    override fun getNativeAdView(): View? {
        return null
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun play() {
    }

    override fun destroy() {
        super.destroy()
        // Clearing adListener makes the next mAdListener access build a new listener.
        nativeAd = null
        adListener = null
    }

    companion object {
        private const val TAG = "adfurikun"
        private const val NATIVE_CLASS_NAME = "com.five_corp.ad.FiveAdNative"
        /**
         * Retry interval in milliseconds, also multiplied by the retry count in the timeout check.
         */
        private const val DELAY_RETRY = 3000L
    }
}
