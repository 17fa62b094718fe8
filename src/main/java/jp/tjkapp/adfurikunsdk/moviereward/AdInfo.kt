package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject
import java.net.URL

/**
 * The settings of one appId, parsed from the settings server's JSON:
 * {"deliveryWeightMode": "WATERFALL"|"HYBRID"|"RANDOM",
 *  "config": {...AdInfoConfig...},
 *  "details": [{"adNetworkKey": "6019", "weight": {"JP": 100}, "priority": 0, "params": {"ad_unit_id": "x"}}],
 *  "events": {"<event type>": {"valid": 1, "url": "events/debug"}}}
 * Event URLs may be relative to the settings file's URL.
 */
class AdInfo(
    val deliveryWeightMode: DeliveryWeightMode,
    val adInfoDetailArray: ArrayList<AdInfoDetail>,
    val adInfoConfig: AdInfoConfig,
    val adInfoEventMap: Map<String, AdInfoEvent>
) {
    /**
     * HYBRID order: the details with a priority above 0 first, by priority, then the rest in a
     * weighted random draw for the device region (details of weight 0 last).
     */
    fun sortOnHybrid() {
        val fixed = adInfoDetailArray.filter { it.priority > 0 }.sortedBy { it.priority }
        val rest = adInfoDetailArray.filter { it.priority <= 0 }
        val drawn = drawByWeight(rest)
        adInfoDetailArray.clear()
        adInfoDetailArray.addAll(fixed + drawn + rest.filter { it !in drawn })
    }

    companion object {
        /**
         * A weighted random draw of the details for the device region; details of weight 0 are left out.
         */
        internal fun drawByWeight(details: List<AdInfoDetail>): List<AdInfoDetail> {
            val selector: WeightSelector<AdInfoDetail> = RandomWeightSelector()
            val region = Util.getCountryCodeFromRegion()
            details.forEach { selector.add(it.adNetworkKey, it.weight?.get(region) ?: 0, it) }
            return generateSequence { selector.nextEntity()?.getUserdata() }.toList()
        }

        @JvmStatic
        fun parse(text: String, settingsFileUrl: String?): AdInfo {
            val json = JSONObject(text)
            val mode = DeliveryWeightMode.valueOf(json.optString("deliveryWeightMode", "WATERFALL"))
            val details = ArrayList<AdInfoDetail>()
            json.optJSONArray("details")?.let { array ->
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val weight = item.optJSONObject("weight")?.let { w ->
                        w.keys().asSequence().associateWith { w.optInt(it, 0) }
                    }
                    details.add(AdInfoDetail(item.getString("adNetworkKey"), weight, item.optInt("priority", 0), item.optJSONObject("params")))
                }
            }
            val events = HashMap<String, AdInfoEvent>()
            json.optJSONObject("events")?.let { e ->
                for (key in e.keys()) {
                    val item = e.getJSONObject(key)
                    var url = item.optString("url", "")
                    if (url.isNotBlank() && settingsFileUrl != null) {
                        url = URL(URL(settingsFileUrl), url).toString()
                    }
                    events[key] = AdInfoEvent(item.optInt("valid", 0), url)
                }
            }
            return AdInfo(mode, details, AdInfoConfig(json.optJSONObject("config") ?: JSONObject()), events)
        }
    }
}
