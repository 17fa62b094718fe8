/*
 * Buffers timestamped debug log lines per app id and sends them every ten seconds from a
 * background HandlerThread, in chunks bounded by a byte limit. setDebugLogEventInfo registers each
 * app's GetInfo and, from its ad info, sets the enabled state, the byte limit and the Wi-Fi-only
 * rule. When debug is enabled it schedules periodicSendTask; when disabled it cancels the task,
 * drops the buffer and quits the thread. addDebugLogEvent and sendDebugLogEvent share debugLogMap
 * under its own lock. Every public method swallows exceptions.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale

internal object AdfurikunDebugLogEventManager {
    private const val INTERVAL = 10 * 1000L

    /**
     * Null until ad info arrives; null still lets lines be buffered, but sending happens only when
     * it is true.
     */
    private var debugEnabled: Boolean? = null

    /**
     * Byte budget per sent chunk, counted in UTF-8; 4096 until adInfoConfig replaces it.
     */
    private var maxLength = 4 * 1024
    /**
     * 1 means send only on Wi-Fi; any other value sends on any connection.
     */
    private var sendOnlyWifi = 1

    private val getInfoMap = Collections.synchronizedMap(HashMap<String, GetInfo>())
    private val debugLogMap = Collections.synchronizedMap(HashMap<String, ArrayList<String>>())

    private var handler: Handler? = null

    private fun getUtf8ByteLength(text: String) = text.toByteArray(charset = Charsets.UTF_8).size

    /**
     * Once the thread is quit and handler is nulled, the next call starts a fresh thread.
     */
    private fun getOrCreateHandler(): Handler? {
        if (handler == null) {
            // ハンドラースレッドを生成
            val handlerThread = HandlerThread("AdfurikunDebugLogEventManager")
            handlerThread.start()
            // ハンドラーを生成
            handler = Handler(handlerThread.looper)
        }
        return handler
    }

    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            getInfoMap[getInfo.appId] = getInfo
            getInfo.adInfo?.let {
                // イベントの状態確認
                debugEnabled = if (it.adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key)) {
                    it.adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]?.isValid() == 1
                } else {
                    false
                }

                maxLength = it.adInfoConfig.debugLogMaxLength
                sendOnlyWifi = it.adInfoConfig.debugLogSendOnlyWifi
            }
            if (debugEnabled == true) {
                // デバッグログイベントが有効の場合は定期送信
                getOrCreateHandler()?.postDelayed(periodicSendTask, INTERVAL)
            } else {
                // デバッグログイベントが無効の場合は停止
                handler?.removeCallbacks(periodicSendTask)
                debugLogMap.clear()
                // quitSafely lets already-due messages run before the thread stops; nulling
                // handler makes the next enable create a new thread.
                handler?.looper?.quitSafely()
                handler = null
            }
        } catch (eIgnore: Exception) {
        }
    }

    fun addDebugLogEvent(appId: String?, log: String) {
        try {
            // Lines logged before the state is known are kept; a later disable clears them.
            if (debugEnabled != false) {
                if (!appId.isNullOrBlank()) {
                    // Held with the copy and clear in sendDebugLogEvent, so no line is lost.
                    synchronized(debugLogMap) {
                        if (!debugLogMap.containsKey(appId)) {
                            debugLogMap[appId] = ArrayList()
                        }
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                        val time = sdf.format(Date())
                        val newLog = "$time $log"
                        debugLogMap[appId]?.add(newLog)
                    }
                }
            }
        } catch (eIgnore: Exception) {
        }
    }

    private val periodicSendTask = object : Runnable {
        override fun run() {
            sendDebugLogEvent()
            // The task reposts itself, so it repeats until removeCallbacks runs in the disable
            // branch.
            getOrCreateHandler()?.postDelayed(this, INTERVAL)
        }
    }

    fun sendDebugLogEvent() {
        try {
            if (debugLogMap.isEmpty() || debugEnabled != true) {
                // デバッグログイベントが有効だったがログが存在しない場合や途中で無効になった場合は処理しない
                return
            }
            val tempDebugLogMap = HashMap<String, ArrayList<String>>()
            synchronized(debugLogMap) {
                // The buffer is cleared below even when Wi-Fi-only blocks the copy, so lines
                // logged while off Wi-Fi are dropped, not kept for later.
                if (sendOnlyWifi == 1) {
                    // Wifiのみ送信
                    if (Util.getConnectionState(
                            AdfurikunSdk.connectivityManager
                        ) == ConnectivityManager.TYPE_WIFI) {
                        tempDebugLogMap.putAll(debugLogMap)
                    }
                } else {
                    // 全て送信
                    tempDebugLogMap.putAll(debugLogMap)
                }

                // 処理したものは削除
                debugLogMap.clear()
            }

            if (tempDebugLogMap.isEmpty()) {
                // 送信対象のログがない場合は処理しない
                return
            }

            for (appId in tempDebugLogMap.keys) {
                // Lines of an app id with no registered GetInfo are skipped and lost.
                val getInfo = getInfoMap[appId] ?: continue

                var stringBuilder = StringBuilder()
                val separator = System.getProperty("line.separator") // 改行コード
                var i = 0
                // The size check ignores the separator, and the last line is appended unchecked.
                // Example with maxLength 8 and lines "aaaa", "bbbb", "cc": "aaaa" plus separator
                // goes in first, then 5+4 > 8 sends "aaaa" and starts over with "bbbb". The last
                // line then sends "bbbb" followed by "cc".
                while (i < tempDebugLogMap[appId]?.size ?: 0) {
                    val log = tempDebugLogMap[appId]?.get(i) ?: ""
                    if (i == (tempDebugLogMap[appId]?.size ?: 0) - 1) {
                        // 最後のログの場合は追加して送信して終わり
                        stringBuilder.append(log)
                        AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                    } else {
                        // 最後のログでない場合は最大長を超えるか判定
                        if (maxLength < getUtf8ByteLength(stringBuilder.toString()) + getUtf8ByteLength(log)) {
                            // 超えている場合は送信して出力済みのログをクリアし、現在のログを追加
                            AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                            stringBuilder = StringBuilder()
                            stringBuilder.append(log).append(separator)
                        } else {
                            // 超えていない場合は追加
                            stringBuilder.append(log).append(separator)
                        }
                    }

                    i++
                }
            }
        } catch (eIgnore: Exception) {
        }
    }
}
