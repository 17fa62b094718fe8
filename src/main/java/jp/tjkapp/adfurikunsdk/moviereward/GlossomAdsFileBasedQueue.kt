/*
 * Keeps one JSON event queue per name and mirrors it to a file in the cache directory. getInstance
 * creates or returns the shared instance for a name. When a saved file exists and a handler is
 * given, the constructor posts a one-time read of that file and holds back writes until the read
 * finishes. After each add, offer, peek, poll or remove, flush joins all entries with a marker and
 * overwrites the file, locking on the File object. clear empties the queue and deletes the file
 * instead of writing it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Handler
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * Queue of JSONObject entries mirrored to "<name>.q" in the app cache dir; once the saved file has
 * been read, each add, offer, peek, poll or remove rewrites the whole file from the in-memory
 * contents.
 */
class GlossomAdsFileBasedQueue : ConcurrentLinkedQueue<JSONObject> {

    private var file: File? = null

    /**
     * False until the posted load has read the file, so no write replaces the saved entries first.
     */
    @Volatile
    private var loaded = true

    companion object {
        /**
         * Maps each queue name to its instance and is created on the first getInstance call.
         */
        private var queues: ConcurrentHashMap<String, GlossomAdsFileBasedQueue>? = null

        @JvmStatic
        fun getInstance(name: String, context: Context?, handler: Handler?): GlossomAdsFileBasedQueue? {
            if (null == queues) {
                queues = ConcurrentHashMap()
            }
            // An existing entry wins. Otherwise a new queue is made only when a context is given,
            // so an unknown name with a null context returns null.
            queues?.let { map ->
                if (map.containsKey(name)) {
                    map[name]?.let { return it }
                }
                if (context != null) {
                    val path = context.applicationContext.cacheDir.absolutePath
                    val queue = GlossomAdsFileBasedQueue(name, path, handler)
                    map[name] = queue
                    return queue
                }
            }
            return null
        }

        private fun loadFromFile(queue: GlossomAdsFileBasedQueue) {
            // Any read or JSON parse failure ends the load silently, and entries offered before
            // the failure stay queued.
            try {
                if (queue.filePath.isNotBlank()) {
                    // Lines are joined with no separator, so entries are split only on the marker.
                    val stream = FileInputStream(queue.filePath)
                    val reader = BufferedReader(InputStreamReader(stream))
                    var line: String?
                    var str = ""
                    while (true) {
                        line = reader.readLine()
                        if (line == null) {
                            break
                        } else {
                            str += line
                        }
                    }
                    reader.close()
                    // Entries are stored one after another, each followed by the separator marker
                    if (str.isNotBlank()) {
                        // For example,
                        // "{"a":1}#ADFURIKUN_EVENT_QUEUE{"b":2}#ADFURIKUN_EVENT_QUEUE" splits into
                        // two objects and a trailing empty piece, which isNotBlank skips.
                        val arr = str.split("#ADFURIKUN_EVENT_QUEUE")
                        for (item in arr) {
                            if (item.isNotBlank()) {
                                // The file is written once, after the last loaded entry.
                                queue.offer(JSONObject(item))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private constructor(name: String, dir: String, handler: Handler?) {
        file = File(dir, "$name.q")
        // Loading runs later on the handler, so entries added before it runs stay ahead of the
        // loaded ones; the file is written again only once it has been read.
        if (file!!.exists() && handler != null) {
            // With no saved file or no handler, loaded stays true and every change is written at
            // once.
            loaded = false
            handler.post {
                loadFromFile(this)
                // loaded must be true before flush, or that final write would return early and
                // skip the merged contents.
                loaded = true
                flush()
            }
        }
    }

    override fun add(element: JSONObject?): Boolean {
        val ret = super.add(element)
        flush()
        return ret
    }

    override fun contains(o: JSONObject?): Boolean {
        return super.contains(o)
    }

    override fun offer(e: JSONObject?): Boolean {
        val ret = super.offer(e)
        flush()
        return ret
    }

    /**
     * peek leaves the queue unchanged but still rewrites the file.
     */
    override fun peek(): JSONObject? {
        val ret = super.peek()
        flush()
        return ret
    }

    override fun poll(): JSONObject? {
        val ret = super.poll()
        flush()
        return ret
    }

    override fun remove(o: JSONObject?): Boolean {
        val ret = super.remove(o)
        flush()
        return ret
    }

    override fun remove(): JSONObject? {
        val ret = super.remove()
        flush()
        return ret
    }

    override val size: Int
        get() = super.size

    /**
     * An empty queue gives an empty string, so flush truncates the file to zero length.
     */
    private fun serialize(): String {
        var ret = ""
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            ret += "${iterator.next()}#ADFURIKUN_EVENT_QUEUE"
        }
        return ret
    }

    /**
     * The file is deleted rather than rewritten, and the next flush creates it again.
     */
    override fun clear() {
        super.clear()
        file?.delete()
    }

    fun flush(nestCount: Int = 0) {
        // While the load is pending, changes stay only in memory until the load's final flush
        // writes them.
        if (!loaded) return
        file?.let {
            synchronized(it) {

                if (!it.exists()) {
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue file is not exists. make: ${it.path}")
                    val parent = it.parentFile
                    if (parent?.exists() == false) {
                        parent.mkdirs()
                    }
                    try {
                        it.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                try {
                    // FileWriter replaces the file's contents, so the file always holds the whole
                    // current queue.
                    FileWriter(file).use { writer -> writer.write(serialize()) }
                } catch (e: Exception) {
                    // Failed writes retry with nestCount 1, 2 and 3, for at most four attempts.
                    // The log line below runs after every failed attempt.
                    if (nestCount < 3) {
                        LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}, retry: $nestCount")
                        flush(nestCount + 1)
                    }
                    LogUtil.detail("adfurikun", "GlossomAdsFileBasedQueue cannot write ${it.path}")
                }
            }
        }
    }

    /**
     * Gives an empty string when there is no file, and loadFromFile then reads nothing.
     */
    val filePath: String
        get() = file?.path ?: ""
}
