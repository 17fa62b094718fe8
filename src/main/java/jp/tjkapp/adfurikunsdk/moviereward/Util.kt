package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import java.util.Locale

object Util {
    /**
     * ConnectivityManager.TYPE_WIFI, TYPE_MOBILE and so on for the active network, -1 without one.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getConnectionState(cm: ConnectivityManager?): Int {
        return try {
            val info = cm?.activeNetworkInfo
            if (info != null && info.isConnected) info.type else -1
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * The application's manifest meta-data, null when it cannot be read.
     */
    @JvmStatic
    fun getBundle(context: Context): Bundle? {
        return try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The device's region as an upper-case country code (e.g. "JP"), the key of detail weights.
     */
    @JvmStatic
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country.uppercase(Locale.ROOT)

    @JvmStatic
    fun convertDpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Waterfall order: the details by their weight for the device region, highest first; details
     * of equal weight in random order. A detail without a weight for the region counts as 0.
     */
    @JvmStatic
    fun convertSameAdNetworkWeight(details: ArrayList<AdInfoDetail>): ArrayList<AdInfoDetail> {
        val region = getCountryCodeFromRegion()
        val result = ArrayList<AdInfoDetail>()
        details.shuffled().sortedByDescending { it.weight?.get(region) ?: 0 }.toCollection(result)
        return result
    }
}
