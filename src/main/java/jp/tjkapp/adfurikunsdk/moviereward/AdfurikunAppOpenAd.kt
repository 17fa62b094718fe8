/*
 * Runs an app-open ad, from fetching ad config to playing it. The constructor sets up two GetInfo
 * fetchers and a background handler thread. load() resets per-load state, arms a deadline and gets
 * the AdInfo, from cache or by forcing an update. onAdInfoReceived() orders the networks and
 * loadNextWorker() tries them one at a time until workerListener reports success, the list runs
 * out or the deadline passes. play() hands the prepared worker the Activity. The playback fetcher
 * and initialize() feed initWorkers(), which sets up each ad network ahead of any load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo.GetInfoListener
import java.util.Collections
import java.util.UUID

/**
 * A null appId still builds both fetchers, with an empty string passed as their id.
 */
class AdfurikunAppOpenAd(val appId: String?, context: Context?) {

    /**
     * SDK初期化の次に呼び出すメソッド
     * @param appLogoIcon Int?
     */
    fun initialize(appLogoIcon: Int? = null){
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        // Later calls do nothing, so appLogoIcon is fixed by the first call.
        if (!initialized) {
            initialized = true
            waitingForAdInfo = true
            this.appLogoIcon = appLogoIcon
            val playbackGetInfo = playbackGetInfo
            if(playbackGetInfo != null){
                // With a cached AdInfo the networks are set up at once; otherwise forceUpdate()
                // brings the result to the playback listener, which ends in onPlaybackAdInfo().
                playbackGetInfo.getAdInfoCache()?.let { adInfo ->
                    onPlaybackAdInfo(adInfo)
                } ?: playbackGetInfo.forceUpdate()
            }
        }
    }

    /**
     * Preloadが終わっているかどうか
     */
    fun isPrepared(): Boolean {
        // True from a successful load until play() hands the worker off and clears it.
        return preparedWorker != null
    }

    /**
     * Preload開始
     * @param timeout Long
     * タイムアウト時間
     * 1000 の場合は1秒でタイムアウトします
     * 0以下の場合は3000のデフォルト設定になります
     */
    @Synchronized
    fun load(timeout : Long){
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeout) called. isLoading: $loading")
        AdfurikunSdk.mainThreadHandler?.post {
            if (!loading) {
                loading = true
                waitingForAdInfo = false
                // For example, timeout 0 becomes a 3000 ms delay, so timeoutTime is now + 3000.
                val delay = if (timeout <= 0) 3000 else timeout
                timeoutTime = delay + System.currentTimeMillis()
                // -1 means no entry has been tried, since nextDetail() pre-increments to 0.
                detailIndex = -1
                adInfoDetails = null
                currentWorker = null
                errorList = Collections.synchronizedList(ArrayList())
                // Fires on the dedicated worker thread and only fails the load if the deadline has
                // really passed.
                workerHandler?.postDelayed(timeoutTask, delay)
                loadCachedAdInfo()
            } else {
                // A second load() while one is running is refused with a LOADING error and leaves
                // the running load untouched.
                adListener?.onPrepareFailure(
                    appId,
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING)
                )
            }
        }
    }

    /**
     * App Open広告再生
     * @param activity Activity
     * アプリのActivityクラス
     */
    @Synchronized
    fun play(activity : Activity){
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")
        AdfurikunSdk.mainThreadHandler?.post {
            if (!playing) {
                // Without a prepared worker the call does nothing and no listener is told.
                preparedWorker?.let {
                    FileUtil.savePlaybackFrequency(appId)
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    FileUtil.saveAdfCrashFlg(appId)
                    AdfurikunSdk.activity = activity
                    playing = true
                    it.play()
                    // Cleared after play() so isPrepared() is false and the same worker can't be
                    // played twice; a new load() is needed.
                    preparedWorker = null
                }
            }
        }
    }

    /**
     * App Open広告のイベントを受け取るためのリスナー
     */
    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        adListener = listener
    }

    /**
     * 広告の破棄
     */
    @Synchronized
    fun destroy(){
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        loadGetInfo?.destroy()
        loadGetInfo = null
        updateListener = null
        playbackGetInfo?.destroy()
        playbackGetInfo = null
        playbackListener = null
        adInfoDetails?.clear()
        adInfoDetails = null
        errorList = null
        currentWorker?.destroy()
        currentWorker = null
        preparedWorker?.destroy()
        preparedWorker = null
        // quitSafely() drops delayed messages that are not yet due, so a pending timeoutTask no
        // longer fires once the thread has quit.
        workerHandler?.looper?.quitSafely()
    }

    /**
     * Feeds the load path: its listener from getUpdateListener() drives onAdInfoReceived(), and it
     * is also passed to workers and event tracking.
     */
    private var loadGetInfo: GetInfo? = null
    /**
     * Feeds the warm-up path only; its results go to onPlaybackAdInfo(), never to a load.
     */
    private var playbackGetInfo: GetInfo?
    private var adListener: AdfurikunAppOpenAdListener?
    private var errorList: MutableList<AdNetworkError>? = null
    private var currentWorker: AppOpenAdWorker? = null
    private var preparedWorker:AppOpenAdWorker? = null
    private var updateListener: GetInfoListener? = null
    private var playbackListener: GetInfoListener? = null
    /**
     * The ordered candidate list for the current load; load() nulls it so onAdInfoReceived()
     * builds it once per load.
     */
    private var adInfoDetails: MutableList<AdInfoDetail>? = null
    private var detailIndex = -1
    /**
     * 0 means no deadline, since isTimedOut() also needs a positive value.
     */
    private var timeoutTime: Long = 0
    private var userAgent: String? = null
    private var appLogoIcon: Int? = null
    private var initialized = false
    private var appInitSent = false
    private var loading = false
    private var playing = false
    /**
     * Set by initialize() and cleared by load() or by any playback result, so playback config sets
     * up the workers only if it arrives before a load starts.
     */
    private var waitingForAdInfo = false

    /**
     * Handler on the "adfurikun_app_open_ads" thread; only timeoutTask is posted to it.
     */
    private var workerHandler: Handler?

    private val timeoutTask = Runnable {
        // The check runs on the main thread, where the load state and the worker callbacks change.
        AdfurikunSdk.mainThreadHandler?.post {
            if (loading) {
                failIfTimedOut()
            }
        }
    }

    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onLoadSuccess(adnetworkKey: String?) {
            // The deadline is still checked by hand, because a success can arrive after the
            // deadline has passed but before timeoutTask has run.
            workerHandler?.removeCallbacks(timeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            if (failIfTimedOut()) return
            loading = false
            preparedWorker?.destroy()
            // Any earlier prepared worker is destroyed first, so at most one prepared worker is
            // held.
            preparedWorker = currentWorker
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adnetworkKey")
            AdfurikunSdk.mainThreadHandler?.post {
                adListener?.onPrepareSuccess(appId)
            }
        }

        override fun onLoadFail(e: AdNetworkError?) {
            // Uses the index of the entry that just failed. Example with 2 entries: failures at
            // index 0 and 1 move on, since 2 > 0 and 2 > 1; at index 2 nextDetail() finds nothing
            // and the fallback onLoadFail(null) sees 2 > 2 false and reports NO_AD.
            val size = adInfoDetails?.size ?: 0
            if(e != null) errorList?.add(e)
            if (size > detailIndex) {
                loadNextWorker()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                if (failIfTimedOut()) return
                failLoad(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }

        override fun onFailedPlaying(data: AppOpenAdData, e: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${e?.getErrorType()?.name}")
            // Clearing playing lets a later play() run once a new worker is prepared.
            playing = false
            adListener?.onFailedPlaying(data, e)
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")
            adListener?.onStartPlaying(data)
        }

        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            playing = false
            adListener?.onAdClose(data)
            // Refreshes the playback config after each close; it reaches initWorkers() only if
            // waitingForAdInfo is still set.
            playbackGetInfo?.forceUpdate()
        }
    }

    private fun isTimedOut(): Boolean {
        return timeoutTime > 0 && timeoutTime < System.currentTimeMillis()
    }

    /**
     * Returns true after resetting the load state and reporting NO_AD; callers must then stop, as
     * the current worker is gone.
     */
    private fun failIfTimedOut(): Boolean {
        if (isTimedOut()) {
            loading = false
            detailIndex = -1
            adInfoDetails = null
            currentWorker?.destroy()
            currentWorker = null
            errorList = null
            failLoad(AdfurikunMovieError.MovieErrorType.NO_AD)
            return true
        }
        return false
    }

    /**
     * The listener is posted to the main thread and reads errorList when it runs, so it gets the
     * errors gathered up to that moment.
     */
    private fun failLoad(errType: AdfurikunMovieError.MovieErrorType) {
        loading = false
        workerHandler?.removeCallbacks(timeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errType.name}")
        AdfurikunSdk.mainThreadHandler?.post {
            adListener?.onPrepareFailure(appId, AdfurikunMovieError(errType, errorList))
        }
    }

    /**
     * Built lazily and reused, so the GetInfo set up in init and later calls share one instance.
     * Results that arrive when no load is running are dropped.
     */
    private fun getUpdateListener(): GetInfoListener {
        updateListener ?: run {
            updateListener = object : GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    if (loading) {
                        adInfo?.let {
                            // checkPlaybackFrequency() has already reported the failure, so this
                            // only returns.
                            if (!checkPlaybackFrequency(it)) return
                            onAdInfoReceived(it)
                        } ?: failLoad(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }

                override fun updateFail(statusCode: Int, appId: String?, e: Exception?) {
                    if (loading) {
                        failLoad(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }
            }
        }
        return updateListener!!
    }

    /**
     * Built lazily like the update listener. A failed fetch only clears waitingForAdInfo, so that
     * attempt gives up setting up the workers.
     */
    private fun getPlaybackListener(): GetInfoListener {
        playbackListener ?: run {
            playbackListener = object : GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    onPlaybackAdInfo(adInfo)
                }

                override fun updateFail(statusCode: Int, appId: String?, e: Exception?) {
                    waitingForAdInfo = false
                }
            }
        }
        return playbackListener!!
    }

    private fun onPlaybackAdInfo(adInfo: AdInfo?) {
        // waitingForAdInfo is cleared at once, so a second result cannot set up the networks
        // twice; the setup itself runs later on the main thread.
        if (!loading && waitingForAdInfo) {
            AdfurikunSdk.mainThreadHandler?.post {
                initWorkers(adInfo)
            }
            waitingForAdInfo = false
        }
    }

    /**
     * Sets up each network once, ahead of any load. Any exception stops the loop and is swallowed,
     * leaving the remaining networks unset.
     */
    private fun initWorkers(adInfo: AdInfo?) {
        try {
            val initKeysSet: MutableSet<String> = HashSet()
            adInfo?.let { info ->
                info.adInfoDetailArray?.let { details ->
                    for (detail in details) {
                        val adNetworkName = AppOpenAdWorker.convertAdNetworkKeyToName(detail.adNetworkKey)
                        // The name goes into the set only after a successful init, so a later
                        // entry of the same network can still try if an earlier one was rejected.
                        if (!initKeysSet.contains(adNetworkName)) {
                            // アドネットワークごとに一度だけワーカーを初期化する
                            val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)
                            if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                                worker.init(
                                    detail,
                                    loadGetInfo,
                                    appId,
                                    userAgent,
                                    27,
                                    appLogoIcon
                                )
                                initKeysSet.add(adNetworkName)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs once per load() and ends either in onAdInfoReceived() or in a forced update that
     * arrives through the update listener.
     */
    private fun loadCachedAdInfo() {
        loadGetInfo?.let { loadGetInfo ->
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            // The crash flag is set just before a cached config is used and removed when a load
            // ends or an ad closes. If it is still set, the cache is skipped and a fresh config is
            // fetched.
            if (FileUtil.isAdfCrashFlg(appId)) {
                loadGetInfo.forceUpdate()
            } else {
                loadGetInfo.getAdInfoCache()?.let { adInfo ->
                    FileUtil.saveAdfCrashFlg(appId)
                    loadGetInfo.setAdInfo(adInfo)
                    AdfurikunEventTracker.setResponseGetinfoTime(appId)
                    if (checkPlaybackFrequency(adInfo)) {
                        onAdInfoReceived(adInfo)
                    }
                } ?: loadGetInfo.forceUpdate()
            }
        }
    }

    /**
     * Reached from the cache path and from the update listener. It sends app-init tracking once
     * per instance and an ad-load event with a new load id on every call, then starts the
     * waterfall.
     */
    @Synchronized
    private fun onAdInfoReceived(adInfo: AdInfo?) {
        adInfo?.let { info ->

            AdfurikunEventTracker.setResponseGetinfoTime(appId)

            if(!appInitSent){
                appInitSent = true
                AdfurikunEventTracker.sendAppInit(null, loadGetInfo)
            }

            loadGetInfo?.let { loadGetInfo ->
                loadGetInfo.createLoadId()
                AdfurikunEventTracker.sendAdLoad(null, loadGetInfo)
            }

            try {
                // WATERFALL swaps in the list from convertSameAdNetworkWeight() only when that
                // list is non-empty; HYBRID sorts in place. Any exception keeps the order as
                // received.
                if (DeliveryWeightMode.WATERFALL == info.deliveryWeightMode) {
                    val sameAdnetworkDetails = Util.convertSameAdNetworkWeight(info.adInfoDetailArray)
                    if (sameAdnetworkDetails.size > 0) {
                        info.adInfoDetailArray.clear()
                        info.adInfoDetailArray.addAll(sameAdnetworkDetails)
                    }
                } else if (DeliveryWeightMode.HYBRID == info.deliveryWeightMode) {
                    info.sortOnHybrid()
                }
            } catch (e: Exception) {
            }

            if (adInfoDetails == null) {
                adInfoDetails = buildDetailList(info)
            }

            loadNextWorker()

        }

    }

    /**
     * Moves to the next entry that yields a worker whose params pass the check. Entries that fail
     * are skipped by recursion, and the worker's own init and preload run on the main thread.
     */
    @Synchronized
    private fun loadNextWorker() {
        if(failIfTimedOut()) return
        val adInfoDetail = nextDetail(adInfoDetails)
        if (adInfoDetail != null) {
            val adnetworkKey = adInfoDetail.adNetworkKey
            LogUtil.debug_w("adfurikun", "作成対象: $adnetworkKey")
            val worker = AppOpenAdWorker.createWorker(adnetworkKey)

            // 動作できるかをチェック
            if (worker != null && worker.isCheckParams(adInfoDetail.convertParamToBundle())) {
                currentWorker = worker
                // ワーカーの初期化と読み込みはメインスレッドで行う
                AdfurikunSdk.mainThreadHandler?.post {
                    try {
                        worker.init(
                            adInfoDetail,
                            loadGetInfo,
                            appId,
                            userAgent,
                            27,
                            appLogoIcon
                        )
                        worker.workerListener = workerListener
                        worker.preload()
                        LogUtil.detail_i("adfurikun", "作成した: $adnetworkKey")
                    } catch (e: Exception) {
                        workerListener.onLoadFail(AdNetworkError(adnetworkKey, errorMessage = e.message))
                    }
                }
            } else {
                LogUtil.detail_i("adfurikun", "作成できない: $adnetworkKey")
                // Each skip moves detailIndex on, so the recursion ends when nextDetail() runs
                // past the list.
                loadNextWorker()
            }
        } else {
            // すべて失敗した場合
            loading = false
            workerListener.onLoadFail(null)
        }
    }

    /**
     * Any index past the end throws, and the exception is turned into null, which ends the
     * waterfall.
     */
    private fun nextDetail(adInfoDetails: MutableList<AdInfoDetail>?): AdInfoDetail? {
        try {
            // リストがなくてもインデックスは進める
            val index = ++detailIndex
            if (adInfoDetails != null) {
                return adInfoDetails[index]
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * For RANDOM, the same list object in adInfo is cleared and refilled in draw order. The other
     * modes return that list unchanged, so reordering it elsewhere also changes adInfoDetails.
     */
    private fun buildDetailList(adInfo: AdInfo): MutableList<AdInfoDetail> {
        //配信ウェイトをチェック (Check delivery weight)
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val length = adInfo.adInfoDetailArray.size
                if (length > 0) {
                    val details = adInfo.adInfoDetailArray
                    val selector : WeightSelector<AdInfoDetail> = RandomWeightSelector()
                    //ウェイトに従って取り出して、ランダムオーダーのリストを再構築
                    // (Rebuild a random order list by extracting by weight)
                    val region = Util.getCountryCodeFromRegion()
                    for (detail in details) {
                        var weight = 0
                        val existence = detail.weight
                        // A detail with no weight for this region gets weight 0.
                        if (existence?.get(region) != null) {
                            weight = existence[region] ?: 0
                        }
                        selector.add(detail.adNetworkKey, weight, detail)
                    }
                    details.clear()
                    // One draw per original entry; draws that return no data are skipped, so the
                    // new list can be shorter than the original.
                    for (i in 0 until length) {
                        val entity = selector.nextEntity()
                        val detail = entity?.getUserdata()
                        if (detail != null) {
                            details.add(detail)
                        }
                    }
                    return details
                }
            } catch (e: Exception) {
            }
        }
        return adInfo.adInfoDetailArray
    }

    /**
     * Runs on the main thread; the fetchers built in init get userAgent before this has run, while
     * workers set up later read the stored value.
     */
    private fun initUserAgent() {
        userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext)
    }

    init {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")
        AdfurikunEventTracker.setInitTime(appId)

        AdfurikunSdk.init(context)

        // The same session id goes to storage and to both fetchers.
        val sessionId = UUID.randomUUID().toString()

        AdfurikunSdk.mainThreadHandler?.post {
            initUserAgent()
        }

        appId?.let {
            FileUtil.saveSessionId(it, sessionId)
        }

        loadGetInfo = GetInfo(appId ?: "", userAgent, 27, sessionId)
        loadGetInfo?.setGetInfoListener(getUpdateListener())

        playbackGetInfo = GetInfo(appId ?: "", userAgent, 27, sessionId)
        playbackGetInfo?.setGetInfoListener(getPlaybackListener())
        adListener = null
        // Started here and quit only in destroy(), so each instance keeps one live thread until
        // destroy() is called.
        val workerThread = HandlerThread("adfurikun_app_open_ads")
        workerThread.start()
        workerHandler = Handler(workerThread.looper)
    }

    /**
     * Returns false after calling failLoad() with the matching frequency error. A limit of 0 or
     * less turns off the count check, and any exception lets the load go on.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            val limit = adInfo.adInfoConfig.playbackFrequency
            if (limit > 0) {
                val limitInfo = FileUtil.getPlaybackFrequency(appId)
                if (limitInfo >= limit) {
                    failLoad(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                    return false
                }
            }
            val intervalLimit = adInfo.adInfoConfig.playbackFrequencyInterval
            val intervalLimitInfo = FileUtil.getPlaybackFrequencyInterval(appId)
            // For example, with an interval of 3 a stored count of 4 fails (4 % 3 = 1) and 3
            // passes. A count of 0, or an interval of 1 or less, always passes.
            if (intervalLimit > 1 && intervalLimitInfo > 0 && (intervalLimitInfo < intervalLimit || intervalLimitInfo % intervalLimit > 0)) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                failLoad(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }

        } catch (e: Exception) {
        }
        return true
    }

    companion object
}
