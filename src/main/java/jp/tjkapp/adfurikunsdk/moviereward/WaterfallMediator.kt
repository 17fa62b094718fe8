package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID

/**
 * Loads one ad for an appId and ad type: gets the settings through GetInfo, orders their details
 * by the delivery mode, and preloads the details' workers in turn until one is prepared, each
 * within the settings' adnwTimeout seconds, or the list runs out (NO_AD with the networks'
 * errors). The prepared worker goes to onPrepared; the subclass owns it from then on. Runs on the
 * main thread.
 */
internal abstract class WaterfallMediator(appId: String?, private val adType: Int) :
    BaseMediatorCommon(), AdNetworkWorkerCommon.MediationListener {

    /** A usable, initialised worker for the detail, or null to skip it. */
    protected abstract fun setUpWorker(detail: AdInfoDetail): AdNetworkWorkerCommon?
    protected abstract fun onPrepared(worker: AdNetworkWorkerCommon)
    protected abstract fun onPrepareFailed(error: AdfurikunMovieError)

    var isLoading = false
        private set

    private var details: List<AdInfoDetail> = emptyList()
    private var detailIndex = 0
    private var currentWorker: AdNetworkWorkerCommon? = null
    private var errors = ArrayList<AdNetworkError>()
    private var appInitSent = false

    private val timeoutTask = Runnable {
        currentWorker?.let { onLoadFail(it, AdNetworkError(it.adNetworkKey, errorMessage = "timeout")) }
    }

    private val getInfoListener = object : GetInfo.GetInfoListener {
        override fun updateSuccess(adInfo: AdInfo?) {
            if (isLoading) adInfo?.let { onAdInfo(it) } ?: fail(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
        }

        override fun updateFail(statusCode: Int, appId: String?, e: Exception?) {
            if (isLoading) fail(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
        }
    }

    init {
        this.appId = appId
        AdfurikunEventTracker.setInitTime(appId)
        val sessionId = UUID.randomUUID().toString()
        appId?.let { FileUtil.saveSessionId(it, sessionId) }
        mGetInfo = GetInfo(appId ?: "", GlossomAdsDevice.getUserAgent(AdfurikunSdk.appContext), adType, sessionId).apply {
            setGetInfoListener(getInfoListener)
        }
    }

    /**
     * Starts a load; while one runs, the call fails with LOADING.
     */
    fun load() {
        val getInfo = mGetInfo ?: return
        if (isLoading) {
            onPrepareFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
            return
        }
        isLoading = true
        errors = ArrayList()
        AdfurikunEventTracker.setRequestGetinfoTime(appId)
        getInfo.getAdInfoCache()?.let {
            getInfo.setAdInfo(it)
            onAdInfo(it)
        } ?: getInfo.forceUpdate()
    }

    private fun onAdInfo(info: AdInfo) {
        AdfurikunEventSender.mLatestMediator = this
        AdfurikunEventTracker.setResponseGetinfoTime(appId)
        if (!appInitSent) {
            appInitSent = true
            AdfurikunEventTracker.sendAppInit(this, mGetInfo)
        }
        mGetInfo?.createLoadId()
        AdfurikunEventTracker.sendAdLoad(this, mGetInfo)
        details = orderDetails(info)
        detailIndex = 0
        loadNext()
    }

    private fun orderDetails(info: AdInfo): List<AdInfoDetail> = when (info.deliveryWeightMode) {
        DeliveryWeightMode.WATERFALL -> Util.convertSameAdNetworkWeight(ArrayList(info.adInfoDetailArray))
        DeliveryWeightMode.HYBRID -> {
            info.sortOnHybrid()
            ArrayList(info.adInfoDetailArray)
        }
        DeliveryWeightMode.RANDOM -> AdInfo.drawByWeight(info.adInfoDetailArray)
    }

    private fun loadNext() {
        while (detailIndex < details.size) {
            val detail = details[detailIndex++]
            val worker = try {
                setUpWorker(detail)
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "worker set-up failed: ${detail.adNetworkKey}")
                null
            } ?: continue
            currentWorker = worker
            worker.mediationListener = this
            worker.preloadStarted = false
            worker.preload()
            if (worker.preloadStarted) {
                val seconds = adInfo?.adInfoConfig?.adnwTimeout ?: 3
                AdfurikunSdk.getMainThreadHandler()?.postDelayed(timeoutTask, seconds * 1000L)
                return
            }
            // The worker could not start a load (its init failed).
            currentWorker = null
            worker.destroy()
        }
        fail(AdfurikunMovieError.MovieErrorType.NO_AD)
    }

    private fun fail(type: AdfurikunMovieError.MovieErrorType) {
        isLoading = false
        onPrepareFailed(AdfurikunMovieError(type, ArrayList(errors)))
    }

    override fun onLoadSuccess(worker: AdNetworkWorkerCommon) {
        if (worker !== currentWorker) return
        AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(timeoutTask)
        currentWorker = null
        isLoading = false
        onPrepared(worker)
    }

    override fun onLoadFail(worker: AdNetworkWorkerCommon, error: AdNetworkError) {
        if (worker !== currentWorker) return
        AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(timeoutTask)
        currentWorker = null
        errors.add(error)
        worker.destroy()
        loadNext()
    }

    override fun onStart(worker: AdNetworkWorkerCommon) {}
    override fun onFinish(worker: AdNetworkWorkerCommon, isCompleted: Boolean) {}
    override fun onFail(worker: AdNetworkWorkerCommon, error: AdfurikunMovieError) {}
    override fun onClose(worker: AdNetworkWorkerCommon) {}
    override fun onClick(worker: AdNetworkWorkerCommon) {}

    /**
     * Stops a running load and lets go of the settings.
     */
    open fun destroy() {
        AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(timeoutTask)
        currentWorker?.destroy()
        currentWorker = null
        isLoading = false
        mGetInfo?.destroy()
        mGetInfo = null
    }

    companion object {
        /** GetInfo's ad type codes of the mediators (27 is app-open). */
        const val AD_TYPE_INTER = 14
        const val AD_TYPE_BANNER = 21
        const val AD_TYPE_RECTANGLE = 23
    }
}
