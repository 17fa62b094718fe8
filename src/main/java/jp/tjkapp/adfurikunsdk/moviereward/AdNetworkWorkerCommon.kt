package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import java.util.UUID

/**
 * What every network worker shares: its identity, the network's parameters from the settings, its
 * load and play state, the lookup ids of its events and the reports to the mediator that runs it.
 * A mediator sets a worker up with init(detail, mediator); app-open workers use their own init.
 */
abstract class AdNetworkWorkerCommon {

    abstract val adNetworkKey: String
    abstract val adNetworkName: String

    abstract fun isProvideTestMode(): Boolean
    abstract fun isCheckParams(bundle: Bundle?): Boolean
    abstract fun initWorker()

    open fun isPrepared(): Boolean = false

    protected var mOptions: Bundle? = null
    protected var mIsTestMode = false
    var mSdkVersion: String? = null
    var mIsLoading = false
    var mIsPlaying = false
    var mIsFailedPlaying = false
    var mAdInfoDetail: AdInfoDetail? = null
    var mOriginalAdNetworkName: String? = null
    var customParams: Map<String, Any?>? = null
    var mLookupId: String? = null
    var mImpressionLookupId: String? = null

    /** The mediator running this worker, and where its load and play results go. */
    internal var mediator: BaseMediatorCommon? = null
    internal var mediationListener: MediationListener? = null
    /** Set by preload() once a load really starts, so a mediator can tell a skipped preload. */
    internal var preloadStarted = false

    private var mAppId = ""
    private var mUserAgent = ""
    private var mAdType = 0
    private var mPlayStarted = false
    private var mLoadStartTime = 0L

    val tagName: String
        get() = "$adNetworkName($adNetworkKey)"

    fun logPrefix(): String = tagName

    fun getOptions(): Bundle? = mOptions

    /** The appId this worker loads for. */
    fun getAppId(): String = mAppId

    fun setAppId(appId: String) {
        mAppId = appId
    }

    fun setUserAgent(userAgent: String) {
        mUserAgent = userAgent
    }

    /** The ad type code of the placement (27 = app-open). */
    fun setAdType(adType: Int) {
        mAdType = adType
    }

    fun initCommon(adInfoDetail: AdInfoDetail?) {
        mAdInfoDetail = adInfoDetail
        mOptions = adInfoDetail?.convertParamToBundle()
        mOriginalAdNetworkName = adNetworkName
        mIsTestMode = isProvideTestMode() && AdfurikunSdk.isAdNetworkTestMode()
    }

    /**
     * Sets the worker up for a mediator and lets it init its network.
     */
    internal fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, adType: Int) {
        this.mediator = mediator
        initCommon(adInfoDetail)
        setAppId(mediator.appId ?: "")
        mediator.mGetInfo?.userAgent?.let { setUserAgent(it) }
        setAdType(adType)
        initWorker()
    }

    fun createLookupId() {
        mLookupId = UUID.randomUUID().toString()
    }

    /** The ad has started to show. */
    fun markPlayStarted() {
        mPlayStarted = true
    }

    /**
     * End of a showing: a showing that never started counts as failed. Safe to call twice.
     */
    open fun onPlayFailed() {
        if (!mPlayStarted) {
            mIsFailedPlaying = true
            LogUtil.debug("adfurikun", "$tagName: closed before it was shown")
        }
        mPlayStarted = false
        mIsPlaying = false
    }

    /**
     * A load starts: marks loading, and under a mediator takes a new lookup id and sends the
     * lookup event.
     */
    open fun preload() {
        mIsLoading = true
        preloadStarted = true
        mediator?.let {
            createLookupId()
            mLoadStartTime = System.currentTimeMillis()
            AdfurikunEventTracker.sendAdLookup(adNetworkKey = adNetworkKey, getInfo = it.mGetInfo)
        }
    }

    open fun play() {
        mPlayStarted = false
        mIsFailedPlaying = false
    }

    open fun pause() {}

    open fun resume() {}

    open fun destroy() {
        mIsLoading = false
        mediationListener = null
    }

    fun notifyInitFail(errorMessage: String) {
        LogUtil.debug_e("adfurikun", errorMessage)
        AdfurikunEventTracker.sendSevereError(mediator, errorMessage, mediator?.mGetInfo)
    }

    fun onInitFailed(errorMessage: String) = notifyInitFail(errorMessage)

    /**
     * The load-error event only; the mediator hears of the failure through notifyLoadFail.
     */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null, isError: Boolean = false) {
        val kind = if (isError) "load_error" else "load_fail"
        AdfurikunEventTracker.sendVideoError(adNetworkKey, EventErrorInfo(kind, errorCode, errorMessage), mediator?.mGetInfo, mLookupId)
    }

    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        post { it.onLoadFail(this, error) }
    }

    fun notifyClick() {
        AdfurikunEventTracker.sendEvent(EVENT_CLICK, mediator?.mGetInfo, adNetworkKey, mImpressionLookupId ?: mLookupId)
        post { it.onClick(this) }
    }

    /**
     * A load succeeded: sends the ready and fill events and tells the mediator.
     */
    protected fun notifyLoaded() {
        mIsLoading = false
        val getInfo = mediator?.mGetInfo
        val loadTimeSec = (System.currentTimeMillis() - mLoadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(adNetworkKey = adNetworkKey, adNetworkType = 0, lookupTimeSecond = loadTimeSec, getInfo = getInfo)
        AdfurikunEventTracker.sendAdFill(getInfo = getInfo)
        post { it.onLoadSuccess(this) }
    }

    /**
     * The showing has started: keeps its lookup id for the later events and sends the impression.
     */
    protected fun notifyImpression() {
        mImpressionLookupId = mLookupId
        markPlayStarted()
        AdfurikunEventTracker.sendVideoImpression(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mediator?.mGetInfo)
    }

    protected fun sendFinish(isCompleted: Boolean) {
        AdfurikunEventTracker.sendEvent(EVENT_FINISH, mediator?.mGetInfo, adNetworkKey, mImpressionLookupId,
            org.json.JSONObject().put("completed", isCompleted))
    }

    protected fun sendPlayError(errorCode: Int, errorMessage: String?) {
        AdfurikunEventTracker.sendVideoError(adNetworkKey, EventErrorInfo("play_error", errorCode, errorMessage), mediator?.mGetInfo, mLookupId)
    }

    /** Tells the mediator on the main thread, as long as the worker is not destroyed by then. */
    protected fun post(task: (MediationListener) -> Unit) {
        AdfurikunSdk.getMainThreadHandler()?.post {
            mediationListener?.let(task)
        }
    }

    /**
     * How a worker reports to the mediator that runs it.
     */
    interface MediationListener {
        fun onLoadSuccess(worker: AdNetworkWorkerCommon)
        fun onLoadFail(worker: AdNetworkWorkerCommon, error: AdNetworkError)
        fun onStart(worker: AdNetworkWorkerCommon)
        fun onFinish(worker: AdNetworkWorkerCommon, isCompleted: Boolean)
        fun onFail(worker: AdNetworkWorkerCommon, error: AdfurikunMovieError)
        fun onClose(worker: AdNetworkWorkerCommon)
        fun onClick(worker: AdNetworkWorkerCommon)
    }

    companion object {
        private const val EVENT_CLICK = "click"
        private const val EVENT_FINISH = "finish"

        /**
         * Whether the network's SDK is in the app: its class loads and the key is not blank.
         */
        @JvmStatic
        fun isEnable(adNetworkKey: String, sdkClassName: String): Boolean {
            if (adNetworkKey.isBlank() || sdkClassName.isBlank()) return false
            return try {
                Class.forName(sdkClassName)
                true
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * Network name and SDK class of a network key, for the mediators' workers (app-open
         * workers have their own keys).
         */
        private fun networkOf(adNetworkKey: String): Pair<String, String>? = when (adNetworkKey) {
            "6002" -> "AdColony" to "com.adcolony.sdk.AdColony"
            else -> null
        }

        /**
         * Builds "<prefix>_<network name>" for the key by its (String) constructor, or null when
         * the key names no network, its SDK or worker is not in the app, or it is no workerType.
         */
        internal fun <T : AdNetworkWorkerCommon> createWorker(prefix: String, adNetworkKey: String, workerType: Class<T>): T? {
            val (name, sdkClassName) = networkOf(adNetworkKey) ?: return null
            if (!isEnable(adNetworkKey, sdkClassName)) return null
            return try {
                val clazz = Class.forName("${AdNetworkWorkerCommon::class.java.`package`?.name}.${prefix}_$name")
                workerType.cast(clazz.getConstructor(String::class.java).newInstance(adNetworkKey))
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
                null
            }
        }
    }
}
