package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Values kept per appId across runs, in the SharedPreferences file "adfurikun_file_util".
 */
object FileUtil {
    private const val PREF_NAME = "adfurikun_file_util"

    private fun prefs(): SharedPreferences? =
        AdfurikunSdk.appContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * The size limit of each event queue file in MB (1.0 until the settings give another).
     */
    @JvmStatic
    fun getEventMaxFileSize(): Float = prefs()?.getFloat("event_max_file_size", 1F) ?: 1F

    @JvmStatic
    fun saveEventMaxFileSize(size: Float) {
        prefs()?.edit()?.putFloat("event_max_file_size", size)?.apply()
    }

    /**
     * The URL of the severe-error event of appId's settings, "" when unknown.
     */
    @JvmStatic
    fun getSevereEventUrl(appId: String?): String = prefs()?.getString("severe_url_$appId", "") ?: ""

    @JvmStatic
    fun saveSevereEventUrl(appId: String?, url: String?) {
        prefs()?.edit()?.putString("severe_url_$appId", url ?: "")?.apply()
    }

    /**
     * Counts one play of today; the count starts again on another day.
     */
    @JvmStatic
    fun savePlaybackFrequency(appId: String?) {
        prefs()?.edit()?.putString("pf_date_$appId", today())
            ?.putInt("pf_$appId", getPlaybackFrequency(appId) + 1)?.apply()
    }

    /**
     * Plays of today.
     */
    @JvmStatic
    fun getPlaybackFrequency(appId: String?): Int {
        val prefs = prefs() ?: return 0
        return if (prefs.getString("pf_date_$appId", "") == today()) prefs.getInt("pf_$appId", 0) else 0
    }

    @JvmStatic
    fun savePlaybackFrequencyInterval(appId: String?) {
        prefs()?.edit()?.putInt("pfi_$appId", getPlaybackFrequencyInterval(appId) + 1)?.apply()
    }

    @JvmStatic
    fun getPlaybackFrequencyInterval(appId: String?): Int = prefs()?.getInt("pfi_$appId", 0) ?: 0

    @JvmStatic
    fun saveAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.putBoolean("crash_$appId", true)?.apply()
    }

    @JvmStatic
    fun removeAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.remove("crash_$appId")?.apply()
    }

    @JvmStatic
    fun isAdfCrashFlg(appId: String?): Boolean = prefs()?.getBoolean("crash_$appId", false) ?: false

    @JvmStatic
    fun saveSessionId(appId: String, sessionId: String) {
        prefs()?.edit()?.putString("session_$appId", sessionId)?.apply()
    }

    @JvmStatic
    fun getSessionId(appId: String?): String = prefs()?.getString("session_$appId", "") ?: ""

    /**
     * The settings text of appId and the time it was fetched.
     */
    @JvmStatic
    fun saveAdInfo(appId: String, json: String) {
        prefs()?.edit()?.putString("adinfo_$appId", json)
            ?.putLong("adinfo_time_$appId", System.currentTimeMillis())?.apply()
    }

    @JvmStatic
    fun getAdInfo(appId: String): String? = prefs()?.getString("adinfo_$appId", null)

    @JvmStatic
    fun getAdInfoTime(appId: String): Long = prefs()?.getLong("adinfo_time_$appId", 0L) ?: 0L

    @JvmStatic
    fun removeAdInfo(appId: String) {
        prefs()?.edit()?.remove("adinfo_$appId")?.remove("adinfo_time_$appId")?.apply()
    }
}
