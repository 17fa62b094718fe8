/*
 * Static helpers for UTF-8 URL coding, a connectivity check and quiet closing, each swallowing
 * exceptions: decode and encode then give an empty string, and close does nothing. isConnected is
 * true whenever Util.getConnectionState returns anything but -1, so a null context or a missing
 * ConnectivityManager counts as offline.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import java.io.Closeable
import java.net.URLDecoder
import java.net.URLEncoder

object GlossomAdsUtils {
    /**
     * URL-decodes as UTF-8; "" for null or a malformed text.
     */
    @JvmStatic
    fun decode(s: String?): String {
        return try {
            // The elvis returns "" from decode itself, so URLDecoder never receives a null.
            URLDecoder.decode(s ?: return "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * URL-encodes as UTF-8; "" for null.
     */
    @JvmStatic
    fun encode(s: String?): String {
        return try {
            URLEncoder.encode(s ?: return "", "UTF-8")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Whether the active network is connected.
     */
    @JvmStatic
    fun isConnected(context: Context?): Boolean =
        Util.getConnectionState(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager) != -1

    @JvmStatic
    fun close(c: Closeable?) {
        try {
            c?.close()
        } catch (e: Exception) {
        }
    }
}
