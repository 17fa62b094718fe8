/*
 * Base for app-open ad workers: createWorker maps a network key to a network name, checks it with
 * AdNetworkWorkerCommon.isEnable against that network's SDK class, and builds the matching
 * AppOpenAdWorker_ subclass through its String constructor. After init stores the config and calls
 * initWorker, preload stamps a lookup id and a load start time. Subclasses then report back
 * through the notify methods, which send tracker events and forward results to workerListener.
 * Play-start, play-fail and close callbacks are posted to the main thread handler, while load
 * results reach the listener on the calling thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {

    private var adData: AppOpenAdData? = null
    var mGetInfo: GetInfo? = null
    var mAppLogoIcon: Int? = null
    var workerListener: WorkerListener? = null
    /**
     * Starts at 3 and is replaced in init by adInfoConfig.adnwTimeout when the config has one.
     */
    var adnwTimeout: Int = 3

    /**
     * Set in preload and read by notifyLoadSuccess to work out the load time.
     */
    private var loadStartTime: Long = 0

    @Suppress("SimpleRedundantLet", "FunctionName")
    override fun destroy() {
        super.destroy()

        workerListener = null
        mGetInfo = null
        adData = null
    }

    /**
     * Unconditionally ready here; the AdMob subclass overrides this to require a loaded ad.
     */
    override fun isPrepared(): Boolean
        = true

    fun init(
        adInfoDetail: AdInfoDetail?,
        getInfo: GetInfo?,
        appId: String?,
        userAgent: String?,
        adType: Int,
        appLogoIcon: Int?
    ) {

        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad worker init called. adNetworkKey: $adNetworkKey")

        initCommon(adInfoDetail)

        mAdInfoDetail = adInfoDetail
        mGetInfo = getInfo

        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3

        // A null appId or user agent is passed on as an empty string.
        setAppId(appId?: "")
        setUserAgent(userAgent ?: "")
        setAdType(adType)

        // Unlike setAppId above, adData keeps appId exactly as passed, so it may be null here.
        adData = AppOpenAdData(appId, adNetworkKey, adNetworkName)

        mAppLogoIcon = appLogoIcon

        // Called last so the subclass hook already sees mGetInfo, the app id, user agent and ad
        // type set above.
        initWorker()
    }

    open fun notifyAdClose() {
        LogUtil.debug_i("adfurikun", "onAdClose: [コールバック]広告を閉じた(アドネットワーク:${mOriginalAdNetworkName}, アドネットワークキー:${adNetworkKey})")

        // Uses mImpressionLookupId, which notifyPlaySuccess copied from mLookupId. The close event
        // therefore stays tied to the lookup of the ad that was shown, even if a later preload has
        // already created a new lookup id.
        AdfurikunEventTracker.sendVideoClose(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mGetInfo, lookupId = mImpressionLookupId)

        AdfurikunSdk.getMainThreadHandler()?.post {
            workerListener?.onAdClose(adData = currentAdData())
        }
    }

    open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
        workerListener?.onLoadFail(
            adError = AdNetworkError(
                adNetworkKey = adNetworkKey,
                errorCode = errorCode,
                errorMessage = errorMessage
            )
        )
    }

    open fun notifyLoadSuccess() {
        // Integer division drops the fraction: a load that took 2500 ms is reported as 2 seconds.
        val loadTimeSec = (System.currentTimeMillis() - loadStartTime) / 1000
        AdfurikunEventTracker.sendAdReady(adNetworkKey = adNetworkKey, adNetworkType = 0, lookupTimeSecond = loadTimeSec, getInfo = mGetInfo)
        AdfurikunEventTracker.sendAdFill(getInfo = mGetInfo)
        workerListener?.onLoadSuccess(adNetworkKey)
    }

    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "") {
        // Set before the event is sent so the AdMob dismiss handler can see that a show failure
        // was already reported.
        mIsFailedPlaying = true
        AdfurikunEventTracker.sendVideoError(adNetworkKey = adNetworkKey, errorInfo = EventErrorInfo("play_error", errorCode, errorMessage), getInfo = mGetInfo, lookupId = mLookupId)

        AdfurikunSdk.getMainThreadHandler()?.post {
            val errors = ArrayList<AdNetworkError>()
            errors.add(AdNetworkError(adNetworkKey = adNetworkKey, errorCode = errorCode, errorMessage = errorMessage))
            workerListener?.onFailedPlaying(adData = currentAdData(), adError = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, errors))
        }
    }

    open fun notifyPlaySuccess() {
        LogUtil.debug_i("adfurikun", "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:${mOriginalAdNetworkName}, アドネットワークキー:${adNetworkKey})")

        // Snapshot of the lookup id for this impression, later used by the close event.
        mImpressionLookupId = mLookupId

        markPlayStarted()
        AdfurikunEventTracker.sendVideoImpression(adNetworkKey = adNetworkKey, customParams = customParams, getInfo = mGetInfo)

        AdfurikunSdk.getMainThreadHandler()?.post {
            workerListener?.onStartPlaying(adData = currentAdData())
        }
    }

    override fun play() {
        super.play()

        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad play init called. adNetworkKey: $adNetworkKey")
    }

    override fun preload() {
        super.preload()

        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad preload init called. adNetworkKey: $adNetworkKey")

        createLookupId()
        loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(adNetworkKey = adNetworkKey, getInfo = mGetInfo)
    }

    interface WorkerListener {
        // 動画表示前処理が終了した
        fun onLoadSuccess(adNetworkKey: String?)
        // 動画表示前処理でエラー発生
        fun onLoadFail(adError: AdNetworkError?)

        fun onStartPlaying(adData: AppOpenAdData)
        fun onFailedPlaying(adData: AppOpenAdData, adError: AdfurikunMovieError?)
        fun onAdClose(adData: AppOpenAdData)
    }

    /**
     * When adData is null, for example before init, builds a fresh AppOpenAdData from the current
     * app id, key and network name.
     */
    private fun currentAdData(): AppOpenAdData {
        return adData ?: AppOpenAdData(
            mediaId = getAppId(),
            adNetworkKey = adNetworkKey,
            originalAdNetworkName = adNetworkName
        )
    }

    companion object {

        /**
         * Returns null when the key maps to no enabled network, the class is not found, it lacks a
         * String constructor, it is not an AppOpenAdWorker, or construction throws.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            return try {
                val workerName = buildWorkerClassName(adNetworkKey)
                if (workerName.isBlank()) {
                    LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.debug("adfurikun", "AppOpenAdWorker_ workerName[$workerName]")

                val clazz = Class.forName(workerName)
                val constructor = clazz.getConstructor(String::class.java)
                // Example: key "6019" maps to "AdMob", so when isEnable passes, this instantiates
                // AppOpenAdWorker_AdMob in this package with "6019".
                val instance = constructor.newInstance(adNetworkKey)
                (instance as? AppOpenAdWorker)
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
                null
            }
        }

        @Suppress("HardCodedStringLiteral")
        private fun buildWorkerClassName(adNetworkKey: String): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)
            val networkName: String
            val sdkClassName: String
            when (adNetworkName) {
                "AdMob" -> {
                    networkName = "AdMob"
                    sdkClassName = "com.google.android.gms.ads.admanager.AdManagerAdView"
                }
                "Mintegral" -> {
                    networkName = "Mintegral"
                    sdkClassName = "com.mbridge.msdk.MBridgeSDK"
                }
                "Pangle" -> {
                    networkName = "Pangle"
                    sdkClassName = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                else -> {
                    networkName = ""
                    sdkClassName = ""
                }
            }
            // An empty name means the key is unknown, so an empty class name is returned and
            // createWorker gives up.
            if (AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkClassName) && networkName.isNotBlank()) {
                return "${AppOpenAdWorker::class.java.`package`?.name}.AppOpenAdWorker_${networkName}"
            }
            return ""
        }

        /**
         * Each network owns six keys; any other key, including one for a different network, yields
         * an empty string.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            var adNetwork = ""

            when (adNetworkKey) {

                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094"
                -> adNetwork = "Pangle"

                "6019",
                "6160",
                "6161",
                "6162",
                "6163",
                "6164"
                -> adNetwork = "AdMob"

                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125"
                -> adNetwork = "Mintegral"
            }

            return adNetwork
        }
    }

}
