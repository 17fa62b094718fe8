package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * One network placement of the settings: its network key, weight per country code, an optional
 * fixed priority (HYBRID) and the network's parameters.
 */
class AdInfoDetail(
    val adNetworkKey: String,
    val weight: Map<String, Int>?,
    val priority: Int,
    private val params: JSONObject?
) {
    /**
     * The parameters as a Bundle: arrays become string lists, everything else a string.
     */
    fun convertParamToBundle(): Bundle? {
        val params = params ?: return null
        val bundle = Bundle()
        for (key in params.keys()) {
            val value = params.get(key)
            if (value is JSONArray) {
                bundle.putStringArrayList(key, ArrayList((0 until value.length()).map { value.optString(it) }))
            } else {
                bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
