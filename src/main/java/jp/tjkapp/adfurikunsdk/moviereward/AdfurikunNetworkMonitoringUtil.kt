/*
 * Starts an optional network monitoring library by reflection, at most once per process. It starts
 * only when config enables it, the SDK version meets the given minimum and a random sampling draw
 * passes. initialized records the outcome. While it is null, the early returns for a null context
 * or a disabled flag leave start open to a later retry. Once it is false or true, every further
 * call returns at once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

import java.util.Random

internal object AdfurikunNetworkMonitoringUtil {
    const val NETWORK_MONITOR_CLASS_NAME = "jp.co.glossom.adfnetworkmonitoring.AdfNetworkMonitoring"

    private var initialized: Boolean? = null

    private fun isMonitoringClassAvailable(): Boolean {
        return try {
            Class.forName(NETWORK_MONITOR_CLASS_NAME)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Compares dot-separated version numbers part by part, so "3.20.0" is newer than "3.9.0".
     */
    private fun compareVersions(version: String, other: String): Int {
        val a = version.split(".")
        val b = other.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing or non-numeric parts count as 0, so "3.9" equals "3.9.0" and "3.x" equals
            // "3.0".
            val diff = (a.getOrNull(i)?.trim()?.toIntOrNull() ?: 0) - (b.getOrNull(i)?.trim()?.toIntOrNull() ?: 0)
            if (diff != 0) return diff
        }
        return 0
    }

    fun start(
        context: Context?
        , appId: String?
        , appKey: String?
        , secretKey: String?
        , enabledFlag: Int
        , minimumVersion: String
        , samplingRate: Int
    ) {
        // 初期化済みの場合は何もしない
        if (initialized != null) {
            return
        }
        // コンテキストが取得できない場合、またはバージョン情報のenabledが無効の場合は初期化しない
        if (context == null || enabledFlag != 1) {
            return
        }
        // 最低動作バージョンが存在し、条件を満たしていない場合は初期化しない
        if (!minimumVersion.isBlank() && compareVersions(AdfurikunSdk.getVersion(), minimumVersion) < 0) {
            initialized = false
            return
        }
        // サンプリング率が100未満の場合は初期化の実施をランダムで行う
        if (samplingRate < 100
                && (samplingRate <= 0 || samplingRate <= Random().nextInt(100))) {
            initialized = false
            return
        }

        // 例外が発生しても処理を継続させる
        try {
            // Without the class nothing is invoked, yet initialized still becomes true below, so
            // it isn't tried again.
            if (isMonitoringClassAvailable()) {
                val utilClass = Class.forName(NETWORK_MONITOR_CLASS_NAME)
                val initializeMethod = utilClass.getMethod(
                    "initialize",
                    Context::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
                // initialize is static, so it is invoked with a null receiver.
                initializeMethod.invoke(null, context, appId, appKey, secretKey)
            }
        } catch (e: Exception) {
            // 例外は破棄
        }
        initialized = true
    }
}
