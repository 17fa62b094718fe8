/*
 * Wraps Log.d, i, w and e behind two SDK switches: the debug variants check
 * AdfurikunSdk.isAdNetworkTestMode, and the detail variants pass the app context to a build-config
 * check. Both checks run again on every call. While AdfurikunSdk.appContext is null, isDetail
 * gives false, so detail lines are dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * debug* lines print when the manifest meta-data "adfurikun_test" is true, detail* lines when
 * "adfurikun_detail_log" is true.
 */
object LogUtil {
    private fun isDebug() = AdfurikunSdk.isAdNetworkTestMode()

    private fun isDetail() = AdfurikunSdk.appContext?.let { AdrurikunBuildConfig.isDetailLog(it) } ?: false

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (isDebug()) Log.d(tag, msg)
    }

    @JvmStatic
    fun debug_i(tag: String, msg: String) {
        if (isDebug()) Log.i(tag, msg)
    }

    @JvmStatic
    fun debug_w(tag: String, msg: String) {
        if (isDebug()) Log.w(tag, msg)
    }

    @JvmStatic
    fun debug_e(tag: String, msg: String) {
        if (isDebug()) Log.e(tag, msg)
    }

    @JvmStatic
    fun detail(tag: String, msg: String) {
        if (isDetail()) Log.d(tag, msg)
    }

    @JvmStatic
    fun detail_i(tag: String, msg: String) {
        if (isDetail()) Log.i(tag, msg)
    }
}
