package jp.tjkapp.adfurikunsdk.moviereward

/**
 * One event switch of the settings: whether the event type is sent (1) and where to.
 */
class AdInfoEvent(private val valid: Int, val url: String) {
    fun isValid(): Int = valid

    enum class EventType(val key: String) {
        APP_INIT("app_init"),
        AD_LOAD("ad_load"),
        AD_LOOKUP("ad_lookup"),
        AD_READY("ad_ready"),
        AD_FILL("ad_fill"),
        IMPRESSION("impression"),
        CLOSE("close"),
        ERROR("error"),
        SEVERE("severe"),
        DEBUG("debug"),
        APPLICATION_LOG("application_log")
    }
}
