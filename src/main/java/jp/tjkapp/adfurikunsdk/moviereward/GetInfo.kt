package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches the settings (AdInfo) of one appId from "<AdfurikunSdk.settingsUrl>/<appId>.json",
 * keeps them per appId (in memory and in FileUtil until the config's expiration) and reports to
 * its listener on the main thread. adType is the kind of ad asking (27 = app-open).
 */
class GetInfo(val appId: String, val userAgent: String?, val adType: Int, val sessionId: String) {

    interface GetInfoListener {
        fun updateSuccess(adInfo: AdInfo?)

        /**
         * statusCode is the HTTP status, or -1 when no answer came.
         */
        fun updateFail(statusCode: Int, appId: String?, e: Exception?)
    }

    var adInfo: AdInfo? = null
        private set
    var loadId: String? = null
        private set

    private var listener: GetInfoListener? = null
    private var loader: GlossomAdsDataLoader? = null

    fun setGetInfoListener(listener: GetInfoListener?) {
        this.listener = listener
    }

    /**
     * Takes settings in use (fetched or kept) and starts what they switch on.
     */
    fun setAdInfo(adInfo: AdInfo) {
        this.adInfo = adInfo
        AdfurikunEventSender.mLatestGetInfo = this
        AdfurikunDebugLogEventManager.setDebugLogEventInfo(this)
        GlossomAdsEventTracker.sendDiscardedEvent(this)
        AdfurikunEventTracker.sendDeferredSevereErrors(this)
        adInfo.adInfoConfig.let {
            AdfurikunNetworkMonitoringUtil.start(AdfurikunSdk.appContext, appId, it.networkMonitoringAppKey,
                it.networkMonitoringSecretKey, it.networkMonitoringEnabled, it.networkMonitoringMinVersion,
                it.networkMonitoringSamplingRate)
        }
    }

    fun createLoadId() {
        loadId = UUID.randomUUID().toString()
    }

    /**
     * The settings kept for appId, null when none are kept or they have expired.
     */
    fun getAdInfoCache(): AdInfo? {
        return try {
            val info = cache[appId] ?: AdInfo.parse(FileUtil.getAdInfo(appId) ?: return null, settingsFileUrl())
            if (System.currentTimeMillis() - FileUtil.getAdInfoTime(appId) > info.adInfoConfig.expiration * 1000L) {
                null
            } else {
                cache[appId] = info
                info
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Asks the server for the settings now.
     */
    fun forceUpdate() {
        val url = settingsFileUrl()
        if (url == null) {
            notifyFail(-1, IllegalStateException("no settings url"))
            return
        }
        val request = GlossomAdsDataLoader(object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(response: GlossomAdsResponse?) {
                onResponse(response)
            }
        }, url, GlossomAdsLoader.HttpMethod.GET)
        loader = request
        if (!request.load()) {
            notifyFail(-1, IllegalStateException("cannot request $url"))
        }
    }

    fun destroy() {
        loader?.cancel()
        loader = null
        listener = null
    }

    private fun settingsFileUrl(): String? {
        val base = AdfurikunSdk.settingsUrl
        if (base.isNullOrBlank() || appId.isBlank()) return null
        return base.trimEnd('/') + "/" + GlossomAdsUtils.encode(appId) + ".json"
    }

    private fun onResponse(response: GlossomAdsResponse?) {
        val text = response?.data
        if (response == null || !response.isSuccess || text.isNullOrBlank()) {
            notifyFail(response?.responseCode ?: -1, Exception(response?.errorMessage ?: "no response"))
            return
        }
        val info = try {
            AdInfo.parse(text, response.requestUrl)
        } catch (e: Exception) {
            notifyFail(response.responseCode, e)
            return
        }
        cache[appId] = info
        FileUtil.saveAdInfo(appId, text)
        FileUtil.saveSevereEventUrl(appId, info.adInfoEventMap[AdInfoEvent.EventType.SEVERE.key]?.takeIf { it.isValid() == 1 }?.url)
        FileUtil.saveEventMaxFileSize(info.adInfoConfig.eventMaxFileSize)
        setAdInfo(info)
        post { listener?.updateSuccess(info) }
    }

    private fun notifyFail(code: Int, e: Exception) {
        LogUtil.debug("adfurikun", "GetInfo failed: $appId, $code, ${e.message}")
        post { listener?.updateFail(code, appId, e) }
    }

    private fun post(task: () -> Unit) {
        AdfurikunSdk.mainThreadHandler?.post(task) ?: task()
    }

    companion object {
        private val cache = ConcurrentHashMap<String, AdInfo>()

        /**
         * Drops the settings kept for appId.
         */
        @JvmStatic
        fun removeCache(appId: String) {
            cache.remove(appId)
            FileUtil.removeAdInfo(appId)
        }
    }
}
