/*
 * Connects Five's native ad SDK to the LightAdWorker lifecycle. initWorker reads app_id and
 * slot_id from the options and initializes FiveAd once per process. preload resets the retry
 * counter and calls retryLoad, which either posts a load to the main thread or re-polls every 3
 * seconds until FiveAd is ready or the timeout passes. startFiveAdLoad builds a FiveAdNative,
 * stores it, attaches two lazily created listeners and loads asynchronously. The load listener
 * reports success as native or rectangle ad info, the view listener maps playback events to
 * notifications, and isPrepared reads the stored ad's state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener
import java.util.EnumSet

class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {

    /**
     * The ad object from the latest startFiveAdLoad call, null before the first load and after
     * destroy. Its state decides isPrepared, whether retryLoad starts another load, and whether
     * load errors are reported.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Both listeners are built once on first use and reused for every later FiveAdNative until
     * destroy clears them.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null
    /**
     * Set only in initWorker; while it is null or blank, retryLoad never loads and takes the timed
     * retry path instead.
     */
    private var slotId: String? = null

    override fun changeAdSize(width: Int, height: Int) {
        // Overrideされたが、中身なし
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")
        // Without an application context nothing is initialized, not even the package name.
        val context = AdfurikunSdk.appContext
        if (context != null) {
            when (val appId = getOptions()?.getString("app_id")) {
                null -> {
                    // Only logged: slotId stays unset, so later loads (while an activity exists)
                    // keep retrying until the timeout and then report a load failure.
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. app_id is empty")
                }
                else -> {
                    // Read before the isInitialized check so every worker gets its slot even when
                    // another worker already initialized FiveAd.
                    slotId = getOptions()?.getString("slot_id")
                    if (slotId.isNullOrBlank()) {
                        LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. slot_id is empty")
                    } else {
                        // Fiveの初期化が1度しか呼ばれないようにしたい。
                        if (!FiveAd.isInitialized()) {
                            // The config enables reward video, 320x180 and custom layout formats
                            // before AdNetworkSetting applies the test-mode setting.
                            val adModel = FiveAdConfig(appId)
                            adModel.formats = EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD,
                                FiveAdFormat.W320_H180,
                                FiveAdFormat.CUSTOM_LAYOUT
                            )
                            AdNetworkSetting.setFive(adModel, mIsTestMode)
                            FiveAd.initialize(context, adModel)
                            // Only the worker that performs the initialization records mSdkVersion
                            // here.
                            mSdkVersion = FiveAd.getSingleton().getVersion().toString()
                            LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:$mSdkVersion")
                        }
                    }
                }
            }
            // Runs whenever a context exists, even if app_id or slot_id was missing.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    override fun isCheckParams(params: Bundle): Boolean {
        return AdNetworkSetting.isCheckParams(params, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun preload() {
        // Starting from zero gives each preload the full timeout budget in retryLoad.
        setRetryCount(0)
        retryLoad()
    }

    override fun pause() {
        // The viewable checker is stopped before the base pause and started after the base resume.
        stopViewableChecker()
        super.pause()
    }

    override fun play() {
        // 何もしない
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun destroy() {
        super.destroy()

        // Dropping the ad makes isPrepared false and lets the next retryLoad treat the state as
        // NOT_LOADED.
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    override fun isPrepared(): Boolean {
        // A missing ad counts as not prepared.
        val prepared = fiveAdNative?.getState() == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun getAdView(): View? {
        return null
    }

    private fun retryInitAfterDelay(worker: LightAdWorker_FiveCustom) {
        // Body of the 3-second delayed callback: it clears mIsLoading and then runs retryLoad
        // again.
        mIsLoading = false
        worker.retryLoad()
    }

    private fun retryLoad() {
        // With no current activity the call does nothing: no load, no retry and no failure report.
        val activity = AdfurikunSdk.currentActivity
        if (activity != null) {
            if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
                // With no ad yet the state defaults to NOT_LOADED, so the first call loads;
                // LOADING or LOADED skips, so a running or finished load is not replaced.
                val state = fiveAdNative?.getState() ?: FiveAdState.NOT_LOADED
                if (state != FiveAdState.LOADING && state != FiveAdState.LOADED) {
                    try {
                        // If mainThreadHandler is null nothing is posted; an exception from post
                        // is reported as a load failure.
                        AdfurikunSdk.mainThreadHandler?.post { startFiveAdLoad(this) }
                    } catch (e: Exception) {
                        notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                    }
                }
            } else {
                // Fiveが初期化されていない場合もある
                if (getRetryCount() * 3000L >= getTimeoutSec() * 1000L) {
                    notifyLoadFail(AdNetworkError(getAdNetworkKey()))
                    LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
                } else {
                    // The count grows before scheduling, so the next check sees the time already
                    // spent waiting.
                    setRetryCount(getRetryCount() + 1)
                    AdfurikunSdk.mainThreadHandler?.postDelayed(
                        { retryInitAfterDelay(this@LightAdWorker_FiveCustom) },
                        3000L
                    )
                    LogUtil.detail("adfurikun", "${logPrefix()}: !isInitialized() Retry")
                }
            }
        }
    }

    private fun getLoadListener() : FiveAdLoadListener {
        if (loadListener == null) {
            val worker = this
            // The worker reference is captured so FiveParts gets this worker, not the anonymous
            // listener.
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(adInstance: FiveAdInterface) {
                    val tmpSlotId = adInstance.getSlotId()
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:${tmpSlotId}" )
                    // isNativeAd chooses the info type; only native info carries a media type:
                    // MOVIE maps to Movie, IMAGE to Image, anything else to Unknown.
                    val adInfo = if (isNativeAd()) {
                        // FiveParts receives the fiveAdNative stored when the callback runs.
                        AdfurikunNativeAdInfo(null, adNetworkKey, tmpSlotId, FiveParts(null, worker, fiveAdNative)).apply {
                            val adType = adInstance.getCreativeType()
                            mediaTypeStatus = when (adType) {
                                    CreativeType.MOVIE ->
                                        AdNetworkWorkerCommon.MediaType.Movie.name
                                    CreativeType.IMAGE ->
                                        AdNetworkWorkerCommon.MediaType.Image.name
                                    else ->
                                        AdNetworkWorkerCommon.MediaType.Unknown.name
                                }
                        }
                    } else {
                        AdfurikunRectangleAdInfo(null, adNetworkKey, tmpSlotId, FiveParts(null, worker, fiveAdNative))
                    }
                    notifyLoadSuccess(adInfo)
                }

                override fun onFiveAdLoadError( adInstance: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoadError slotId:${adInstance.getSlotId()}, errorCode: ${errorCode.value}")
                    // An error that arrives while the stored ad is already LOADED produces no
                    // failure notification.
                    if (fiveAdNative?.getState() != FiveAdState.LOADED) {
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode.value))
                    }
                }
            }
        }
        return loadListener!!
    }

    private fun getViewEventListener() : FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {

                override fun onFiveAdClick(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdClick")
                    notifyClick()
                }

                override fun onFiveAdClose(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdClose")
                }

                override fun onFiveAdImpression(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdImpression")
                    // The checker created on impression is the one that pause and resume later
                    // stop and start.
                    createViewableChecker()
                }

                override fun onFiveAdPause(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdPause")
                }

                override fun onFiveAdRecover(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdRecover")
                }

                override fun onFiveAdReplay(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdReplay")
                    // Once set, onFiveAdStart and onFiveAdViewThrough skip notifyStart and
                    // notifyFinish, so a replay is not reported as a new view.
                    setReplaying(true)
                }

                override fun onFiveAdResume(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdResume")
                }

                override fun onFiveAdStall(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdStall")
                }

                override fun onFiveAdStart(adInstance: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdStart: slotId:${adInstance.getSlotId()}")
                    if (!isReplaying()) {
                        notifyStart()
                    }
                }

                override fun onFiveAdViewError(adInstance: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdViewError slotId:${adInstance.getSlotId()}, errorCode:${errorCode.value}")
                    // Playback errors use the same notifyLoadFail path as load errors, with Five's
                    // error code attached.
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode.value))
                }

                override fun onFiveAdViewThrough(adInstance : FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdViewThrough")
                    if (!isReplaying()) {
                        // A complete first viewing reports a finish with true.
                        notifyFinish(true)
                    }
                }
            }
        }
        return viewEventListener!!
    }


    private fun startFiveAdLoad(worker : LightAdWorker_FiveCustom) {
        // Uses the application context, so the ad is created even when no activity is attached.
        val currentActivity = AdfurikunSdk.appContext
        if (currentActivity != null) {
            FiveAdNative(currentActivity, slotId).apply {
                // Stored before the listeners are attached and the load starts, so callbacks and
                // isPrepared see this new instance.
                worker.fiveAdNative = this
                setLoadListener(worker.getLoadListener())
                setViewEventListener(worker.getViewEventListener())
                // The result arrives later through the load listener, not as a return value.
                loadAdAsync()
            }
        }
    }
}
