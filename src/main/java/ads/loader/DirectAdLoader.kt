/*
 * Loads an ad for a spot by passing a fixed parser to fetchAd, which sends the request, parses the
 * JSON and caches the result.
 */
package ads.loader

import android.content.Context
import async.Promise
import common.DownloadManager
import common.Logger
import errors.ResponseException
import net.nend.android.video2.c_2
import org.json.JSONException
import org.json.JSONObject
import request.BaseRequest

class DirectAdLoader(context: Context?) : BaseAdLoader(context) {
    /**
     * One parser instance per loader, reused by every loadAd call.
     */
    private val parser: DownloadManager.Downloadable = object : BaseRequest.ResponseHandler() {
        @Throws(JSONException::class, ResponseException::class)
        override fun parseResponse(json: JSONObject?): c_2 {
            // Logged before parsing, so the raw JSON is recorded even when c_2.q throws.
            Logger.log("JsonResponseEvent", json)
            return c_2.q(json)
        }
    }

    fun loadAd(spotId: Int, apiKey: String, adIdent: String?, userId: String?): Promise {
        return fetchAd(spotId, apiKey, adIdent, userId, parser)
    }
}
