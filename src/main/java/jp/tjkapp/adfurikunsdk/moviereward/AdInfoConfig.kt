package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * The "config" object of the settings; each member falls back to its default when absent.
 */
class AdInfoConfig(private val json: JSONObject) {
    /** Plays a day, 0 = no cap. */
    val playbackFrequency: Int get() = json.optInt("playbackFrequency", 0)
    /** Only every n-th load may play, 0 or 1 = every one. */
    val playbackFrequencyInterval: Int get() = json.optInt("playbackFrequencyInterval", 0)
    /** Seconds a network may take to load. */
    val adnwTimeout: Int get() = json.optInt("adnwTimeout", 3)
    val debugLogMaxLength: Int get() = json.optInt("debugLogMaxLength", 4 * 1024)
    val debugLogSendOnlyWifi: Int get() = json.optInt("debugLogSendOnlyWifi", 1)
    /** Size limit of each event queue file in MB. */
    val eventMaxFileSize: Float get() = json.optDouble("eventMaxFileSize", 1.0).toFloat()
    /** Seconds the stored settings stay usable. */
    val expiration: Int get() = json.optInt("expiration", 3600)
    val networkMonitoringEnabled: Int get() = json.optInt("networkMonitoringEnabled", 0)
    val networkMonitoringMinVersion: String get() = json.optString("networkMonitoringMinVersion", "")
    val networkMonitoringSamplingRate: Int get() = json.optInt("networkMonitoringSamplingRate", 0)
    val networkMonitoringAppKey: String get() = json.optString("networkMonitoringAppKey", "")
    val networkMonitoringSecretKey: String get() = json.optString("networkMonitoringSecretKey", "")
}
