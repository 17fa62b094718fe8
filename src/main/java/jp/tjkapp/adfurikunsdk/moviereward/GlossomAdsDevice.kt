package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import java.util.Locale

/**
 * Device facts that go into event URLs.
 */
object GlossomAdsDevice {
    private var userAgent: String? = null

    /**
     * The WebView's default user agent (the system's http.agent when there is none), kept after
     * the first call unless refresh is set or useCache is not.
     */
    @JvmStatic
    @JvmOverloads
    fun getUserAgent(context: Context?, refresh: Boolean = false, useCache: Boolean = true): String {
        if (!refresh && useCache) userAgent?.let { return it }
        val agent = try {
            context?.let { WebSettings.getDefaultUserAgent(it) }
        } catch (e: Throwable) {
            null
        } ?: System.getProperty("http.agent") ?: ""
        userAgent = agent
        return agent
    }

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getOsName(): String = "Android"

    @JvmStatic
    fun getModelName(): String = Build.MODEL ?: ""

    @JvmStatic
    fun getMakerName(): String = Build.MANUFACTURER ?: ""

    @JvmStatic
    fun getLocalLanguage(ctx: Context): String = Locale.getDefault().language

    /**
     * 2 for a tablet (smallest width 600 dp or more), 1 for a phone.
     */
    @JvmStatic
    fun getDeviceType(ctx: Context): Int = if (ctx.resources.configuration.smallestScreenWidthDp >= 600) 2 else 1

    @JvmStatic
    fun getCountryName(ctx: Context): String = Locale.getDefault().country

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 without one.
     */
    @JvmStatic
    fun getConnectionType(ctx: Context): Int = Util.getConnectionState(AdfurikunSdk.connectivityManager)

    @JvmStatic
    fun getCarrierName(ctx: Context): String = try {
        (ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""
    } catch (e: Exception) {
        ""
    }

    @JvmStatic
    fun getAppVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    @JvmStatic
    fun getAppName(ctx: Context): String = ctx.packageName

    /**
     * The advertising id stored under "advertising_id" in "GlossomAdsLibrary", "" when none.
     */
    @JvmStatic
    fun getPreferencesAdvertisingId(ctx: Context): String =
        ctx.getSharedPreferences("GlossomAdsLibrary", Context.MODE_PRIVATE).getString("advertising_id", "") ?: ""
}
