/*
 * Reads an HTTP response body for the shared loader. The constructors store the listener, URL,
 * method, timeouts and compression in base fields, the second also a POST body. task fills the
 * response object from an open connection and marks success only for status 200.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

internal class GlossomAdsDataLoader : GlossomAdsLoader {

    /**
     * Timeouts default to 15000 and compression to 0; this form carries no request body.
     */
    constructor(listener: OnLoaderFinishListener?, url: String?, httpMethod: HttpMethod, readTimeOut: Int = 15000, connectionTimeOut: Int = 15000, compression: Int = 0) {
        mListener = listener
        mUrl = url
        mHttpMethod = httpMethod

        mReadTimeout = readTimeOut
        mConnectionTimeout = connectionTimeOut

        mBodyCompression = compression
    }

    constructor(listener: OnLoaderFinishListener?, url: String?, httpMethod: HttpMethod, paramsString: String?, readTimeOut: Int = 15000, connectionTimeOut: Int = 15000, compression: Int = 0) {
        mListener = listener
        mUrl = url
        mHttpMethod = httpMethod

        // paramsString is the body of a POST.
        mParamsString = paramsString

        mReadTimeout = readTimeOut
        mConnectionTimeout = connectionTimeOut

        mBodyCompression = compression
    }

    override fun task(connection: HttpURLConnection?, response: GlossomAdsResponse?, body: String?) {

        var reader: BufferedReader? = null

        try {
            // With a null connection the response is left untouched.
            connection?.let {
                // Standard HttpURLConnection throws here on an error status, so data and
                // responseCode are never set then.
                reader = BufferedReader(InputStreamReader(it.inputStream, "UTF-8"))

                val strBuilder = StringBuilder()
                var line: String
                // Lines are joined with no separators, so line breaks in the body are dropped.
                do {
                    line = reader!!.readLine() ?: break
                    strBuilder.append(line)
                } while (true)

                response?.data = strBuilder.toString()
                response?.responseCode = it.responseCode

                if (response?.responseCode == 200) {
                    response.success = true
                }
            }

        } finally {
            // Runs even when reading throws; with no catch, the exception still reaches the
            // caller.
            GlossomAdsUtils.close(reader)
        }
    }
}
