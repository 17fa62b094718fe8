/*
 * Runs HTTP requests on a shared pool of daemon threads. The protected fields (URL, method,
 * timeouts, body, compression, listener) must be set before load(), which parses the URL and
 * queues request() on the pool. request() opens the connection, writes any POST body and hands the
 * connection to task(). It then fills in an error message and reports to the listener. cancel()
 * and the worker thread share the volatile flag and connection, so a cancel can disconnect a
 * request in flight.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/**
 * One HTTP request on a worker thread. The subclass reads the answer in task(); the listener then
 * gets the response (timeouts, errors and the status of a failed request filled in), unless the
 * request was cancelled.
 */
abstract class GlossomAdsLoader {
    interface OnLoaderFinishListener {
        fun finishLoad(response: GlossomAdsResponse?)
    }

    enum class HttpMethod { GET, POST }

    protected var mListener: OnLoaderFinishListener? = null
    protected var mUrl: String? = null
    protected var mHttpMethod: HttpMethod? = null
    protected var mReadTimeout: Int = 15000
    protected var mConnectionTimeout: Int = 15000
    /**
     * Any nonzero value gzips a POST body and sends Content-Encoding: gzip.
     */
    protected var mBodyCompression: Int = 0
    protected var mParamsString: String? = null

    @Volatile
    private var cancelled = false
    /**
     * Set while the request runs, so cancel() can disconnect it from another thread.
     */
    @Volatile
    private var connection: HttpURLConnection? = null

    protected abstract fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, body: String?)

    /**
     * Starts the request; false when the URL is blank or malformed.
     */
    fun load(): Boolean {
        // A null mUrl or a malformed URL returns false without queuing anything.
        val url = try {
            URL(mUrl ?: return false)
        } catch (e: Exception) {
            return false
        }
        // Cleared so an earlier cancel does not silence this new request.
        cancelled = false
        executor.execute { request(url) }
        return true
    }

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    private fun request(url: URL) {
        val response = GlossomAdsResponse()
        response.requestUrl = mUrl
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            connection = conn
            conn.readTimeout = mReadTimeout
            conn.connectTimeout = mConnectionTimeout
            conn.requestMethod = (mHttpMethod ?: HttpMethod.GET).name
            // Only POST sends mParamsString; for GET, task() gets a null body.
            val body = if (mHttpMethod == HttpMethod.POST) mParamsString else null
            if (body != null) {
                var bytes = body.toByteArray(Charsets.UTF_8)
                conn.setRequestProperty("Content-Type", "application/json")
                if (mBodyCompression != 0) {
                    val out = ByteArrayOutputStream()
                    GZIPOutputStream(out).use { it.write(bytes) }
                    bytes = out.toByteArray()
                    conn.setRequestProperty("Content-Encoding", "gzip")
                }
                conn.doOutput = true
                conn.outputStream.use { it.write(bytes) }
            }
            task(conn, response, body)
        } catch (e: SocketTimeoutException) {
            response.isTimeout = true
            response.errorMessage = e.toString()
        } catch (e: Exception) {
            // Reading the status can itself throw when no connection was made, giving -1.
            response.responseCode = try {
                conn?.responseCode ?: -1
            } catch (x: Exception) {
                -1
            }
            response.errorMessage = e.toString()
        } finally {
            conn?.disconnect()
            connection = null
        }
        // A failure without an exception message gets, for example, "HTTP 404" for responseCode
        // 404.
        if (!response.success && response.errorMessage == null) {
            response.errorMessage = "HTTP ${response.responseCode}"
        }
        // A cancel at any time before this check drops the callback; the listener runs on the pool
        // thread.
        if (!cancelled) {
            mListener?.finishLoad(response)
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "glossomAdsLoader").apply { isDaemon = true }
        }
    }
}
