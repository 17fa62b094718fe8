/*
 * Static wrappers that read and write Int and Boolean values in a private SharedPreferences file
 * chosen by prefName. Writes go through apply, so the disk write is queued rather than finished on
 * return. Reads fall back to defValue when the context is null or the key is absent.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * SharedPreferences by file name; a null context stores nothing and reads the default.
 */
object GlossomAdsPreferencesUtil {
    @JvmStatic
    fun setInt(context: Context?, prefName: String, key: String, value: Int) {
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.putInt(key, value)?.apply()
    }

    @JvmStatic
    fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.edit()?.putBoolean(key, value)?.apply()
    }

    @JvmStatic
    fun getInt(context: Context?, prefName: String, key: String, defValue: Int): Int =
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.getInt(key, defValue) ?: defValue

    @JvmStatic
    fun getBoolean(context: Context?, prefName: String, key: String, defValue: Boolean): Boolean =
        context?.getSharedPreferences(prefName, Context.MODE_PRIVATE)?.getBoolean(key, defValue) ?: defValue
}
