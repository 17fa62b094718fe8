package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers the latest settings and mediator, for events sent without one of their own.
 */
object AdfurikunEventSender {
    @JvmStatic
    var mLatestGetInfo: GetInfo? = null

    @JvmStatic
    var mLatestMediator: BaseMediatorCommon? = null

    /**
     * Sends an application log again, with its first id and time, to the "application_log" event
     * URL of the latest settings.
     */
    fun sendEvent(applicationLog: JSONArray, id: String, sdkTimeMs: Long) {
        val getInfo = mLatestGetInfo ?: return
        val url = getInfo.adInfo?.adInfoEventMap?.get(AdInfoEvent.EventType.APPLICATION_LOG.key)?.url
        if (url.isNullOrBlank()) return
        val body = JSONObject()
            .put("id", id)
            .put("app_id", getInfo.appId)
            .put("sdk_time", sdkTimeMs / 1000L)
            .put("sdk_time_ms", sdkTimeMs)
            .put("application_log", applicationLog)
        GlossomAdsEventTracker.sendEvent(url, body, false)
    }
}
