package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Builds the SDK's events and hands them to GlossomAdsEventTracker. An event of a type goes to the
 * URL that the settings give for that type, and only while the settings switch it on (or
 * AdfurikunDebugUtility forces sending). Body:
 * {"id", "sdk_time", "sdk_time_ms", "app_id", "session_id", "load_id", "ad_type", "sdk_version",
 *  "platform", "platform_version", "event": {"type", "adnetwork_key", "lookup_id", "ext": {...}}}
 */
object AdfurikunEventTracker {
    private val initTimes = ConcurrentHashMap<String, Long>()
    private val requestGetinfoTimes = ConcurrentHashMap<String, Long>()
    private val responseGetinfoTimes = ConcurrentHashMap<String, Long>()

    @JvmStatic
    fun setInitTime(appId: String?) {
        appId?.let { initTimes[it] = System.currentTimeMillis() }
    }

    @JvmStatic
    fun setRequestGetinfoTime(appId: String?) {
        appId?.let { requestGetinfoTimes[it] = System.currentTimeMillis() }
    }

    @JvmStatic
    fun setResponseGetinfoTime(appId: String?) {
        appId?.let { responseGetinfoTimes[it] = System.currentTimeMillis() }
    }

    /**
     * Whether events of this type are sent under the latest settings.
     */
    @JvmStatic
    fun isSendEventLevel(eventType: String): Boolean =
        AdfurikunDebugUtility.isForceSendEvent ||
            AdfurikunEventSender.mLatestGetInfo?.adInfo?.adInfoEventMap?.get(eventType)?.isValid() == 1

    fun sendAppInit(mediator: BaseMediatorCommon?, getInfo: GetInfo?) {
        val gi = getInfo ?: mediator?.mGetInfo
        val appId = gi?.appId ?: ""
        val ext = JSONObject()
            .put("init_time", initTimes[appId] ?: 0L)
            .put("getinfo_request_time", requestGetinfoTimes[appId] ?: 0L)
            .put("getinfo_response_time", responseGetinfoTimes[appId] ?: 0L)
        sendEvent(AdInfoEvent.EventType.APP_INIT.key, gi, ext = ext)
    }

    fun sendAdLoad(mediator: BaseMediatorCommon?, getInfo: GetInfo?) {
        sendEvent(AdInfoEvent.EventType.AD_LOAD.key, getInfo ?: mediator?.mGetInfo)
    }

    fun sendAdLookup(adNetworkKey: String?, getInfo: GetInfo?) {
        sendEvent(AdInfoEvent.EventType.AD_LOOKUP.key, getInfo, adNetworkKey)
    }

    fun sendAdReady(adNetworkKey: String?, adNetworkType: Int, lookupTimeSecond: Long, getInfo: GetInfo?) {
        sendEvent(AdInfoEvent.EventType.AD_READY.key, getInfo, adNetworkKey,
            ext = JSONObject().put("adnetwork_type", adNetworkType).put("lookup_time", lookupTimeSecond))
    }

    fun sendAdFill(getInfo: GetInfo?) {
        sendEvent(AdInfoEvent.EventType.AD_FILL.key, getInfo)
    }

    fun sendVideoImpression(adNetworkKey: String?, customParams: Map<String, Any?>? = null, getInfo: GetInfo?) {
        sendEvent(AdInfoEvent.EventType.IMPRESSION.key, getInfo, adNetworkKey, ext = customExt(customParams))
    }

    fun sendVideoClose(adNetworkKey: String?, customParams: Map<String, Any?>? = null, getInfo: GetInfo?, lookupId: String? = null) {
        sendEvent(AdInfoEvent.EventType.CLOSE.key, getInfo, adNetworkKey, lookupId, customExt(customParams))
    }

    fun sendVideoError(adNetworkKey: String?, errorInfo: EventErrorInfo?, getInfo: GetInfo?, lookupId: String? = null) {
        val ext = JSONObject()
        errorInfo?.let { ext.put("error_type", it.kind).put("error_code", it.code).put("error_message", it.message ?: "") }
        sendEvent(AdInfoEvent.EventType.ERROR.key, getInfo, adNetworkKey, lookupId, ext)
    }

    fun sendDebugLog(getInfo: GetInfo, log: String) {
        sendEvent(AdInfoEvent.EventType.DEBUG.key, getInfo, ext = JSONObject().put("log", log))
    }

    /**
     * Sends a severe error, with the network information AdfurikunDebugUtility holds for the
     * appId, to the severe-event URL of the appId (of the mediator, of getInfo, or of the latest
     * settings). Nothing is sent while that URL is unknown.
     */
    fun sendSevereError(mediator: BaseMediatorCommon? = null, errorMessage: String? = null, getInfo: GetInfo? = null) {
        val gi = getInfo ?: mediator?.mGetInfo ?: AdfurikunEventSender.mLatestGetInfo
        val appId = mediator?.appId ?: gi?.appId ?: return
        val url = FileUtil.getSevereEventUrl(appId)
        if (url.isBlank()) return
        val ext = JSONObject().put("message", errorMessage ?: "")
        AdfurikunDebugUtility.adNetworkInfoMap[appId]?.let { ext.put("adnetwork_information", JSONObject(it)) }
        GlossomAdsEventTracker.sendEvent(url, buildEvent(AdInfoEvent.EventType.SEVERE.key, appId, gi, null, null, ext), false)
    }

    /**
     * Severe errors that AdfurikunDebugUtility held back until settings with a severe-event URL
     * arrived.
     */
    internal fun sendDeferredSevereErrors(getInfo: GetInfo) {
        if (FileUtil.getSevereEventUrl(getInfo.appId).isBlank()) return
        if (AdfurikunDebugUtility.isForceSendEventSevere) {
            AdfurikunDebugUtility.isForceSendEventSevere = false
            sendSevereError(errorMessage = "force send event is on.", getInfo = getInfo)
        }
        if (AdfurikunDebugUtility.isAdNetworkInformationSevere && AdfurikunDebugUtility.adNetworkInfoMap.containsKey(getInfo.appId)) {
            AdfurikunDebugUtility.isAdNetworkInformationSevere = false
            sendSevereError(errorMessage = "adnetwork information is set.", getInfo = getInfo)
        }
    }

    /**
     * Sends an event of the given type when the settings of getInfo switch it on.
     */
    fun sendEvent(type: String, getInfo: GetInfo?, adNetworkKey: String? = null, lookupId: String? = null, ext: JSONObject? = null) {
        val event = getInfo?.adInfo?.adInfoEventMap?.get(type) ?: return
        if (event.url.isBlank() || (event.isValid() != 1 && !AdfurikunDebugUtility.isForceSendEvent)) return
        GlossomAdsEventTracker.sendEvent(event.url, buildEvent(type, getInfo.appId, getInfo, adNetworkKey, lookupId, ext), false)
    }

    private fun customExt(customParams: Map<String, Any?>?): JSONObject? =
        customParams?.let { JSONObject().put("custom_params", JSONObject(it)) }

    private fun buildEvent(type: String, appId: String, getInfo: GetInfo?, adNetworkKey: String?, lookupId: String?, ext: JSONObject?): JSONObject {
        val now = System.currentTimeMillis()
        val event = JSONObject().put("type", type)
        adNetworkKey?.let { event.put("adnetwork_key", it) }
        lookupId?.let { event.put("lookup_id", it) }
        ext?.let { event.put("ext", it) }
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("sdk_time", now / 1000L)
            .put("sdk_time_ms", now)
            .put("app_id", appId)
            .put("session_id", getInfo?.sessionId ?: FileUtil.getSessionId(appId))
            .put("load_id", getInfo?.loadId ?: "")
            .put("ad_type", getInfo?.adType ?: 0)
            .put("sdk_version", AdfurikunSdk.getVersion())
            .put("platform", AdfurikunSdk.platform ?: "")
            .put("platform_version", AdfurikunSdk.platformVersion ?: "")
            .put("event", event)
    }
}
