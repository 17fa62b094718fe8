/*
 * Sends a spot request through BaseRequest and, when a response arrives, passes the parsed ad to
 * cacheManager, so callers get one Promise that covers both the request and the caching.
 * Subclasses supply the Downloadable that turns the raw response into the ad that fetchAd's
 * callback receives.
 */
package ads.loader

import android.content.Context
import android.text.TextUtils
import async.Promise
import common.DownloadManager
import common.Logger
import net.nend.android.video2.d_2
import request.BaseRequest
import request.RequestConfig

abstract class BaseAdLoader(context: Context?) : BaseRequest(context!!) {
    override fun newRequestBuilder(spotId: Int, apiKey: String?, mediationName: String?): RequestConfig.Builder {
        return SpotRequest.SpotRequestBuilder().spotId(spotId).apiKey(apiKey).mediationName(mediationName)
    }

    fun cacheAdFiles(ad: d_2) {
        // TextUtils.isEmpty treats both null and an empty string as empty, so nothing is tracked
        // in either case.
        if (!TextUtils.isEmpty(ad.r)) {
            CacheManager.track(ad)
            cacheManager.trackDirectory(ad.r)
        }
    }

    protected fun fetchAd(
            spotId: Int,
            apiKey: String?,
            adIdent: String?,
            userId: String?,
            downloadable: DownloadManager.Downloadable): Promise {
        // The context is read before sending, so a missing context fails at once instead of after
        // the network round trip.
        val context = contextRef.get() ?: throw IllegalStateException("Context is null")
        return sendRequest(spotId, apiKey, adIdent, userId, downloadable).then { response ->
            val ad = response as d_2?
            Logger.log("ApiResponseTimeEvent", System.currentTimeMillis() - requestStartedAt)
            val promise: Promise?
            promise = if (ad != null) {
                // A null or empty y selects cacheAd; any other value selects cacheAdFromUrl.
                if (TextUtils.isEmpty(ad.y)) cacheManager.cacheAd(ad, context) else cacheManager.cacheAdFromUrl(ad, context)
            } else {
                null
            }
            // A null ad ends in an exception thrown from the then callback instead of a null
            // result.
            promise ?: throw IllegalStateException("Response data is null")
        }
    }
}
