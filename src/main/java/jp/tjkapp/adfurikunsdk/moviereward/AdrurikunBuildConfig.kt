/*
 * Reads two boolean flags from the bundle returned by Util.getBundle, caches each in the
 * companion, and holds a mutable server type that starts at 4.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * サーバー種別・デバッグモード・詳細ログの設定項目を取得するhelperクラス
 */
class AdrurikunBuildConfig {
    companion object {
        private var debugModeCache: Boolean? = null
        private var detailLogCache: Boolean? = null

        var serverType: Int = 4

        fun isDebugMode(context: Context): Boolean {
            // When the bundle is null the cache stays null, so the call returns false and the read
            // is tried again next time.
            if (debugModeCache == null) {
                debugModeCache = Util.getBundle(context)?.getBoolean("adfurikun_test", false)
            }
            return debugModeCache ?: false
        }

        fun isDetailLog(context: Context): Boolean {
            if (detailLogCache == null) {
                detailLogCache = Util.getBundle(context)?.getBoolean("adfurikun_detail_log", false)
            }
            return detailLogCache ?: false
        }
    }
}
