package query

import org.json.JSONObject
import params.QueryParams

/**
 * Merges several parameter sources into one object; later sources win on equal keys.
 */
class QueryParamsFetcher(private vararg val sources: QueryParams) {
    fun fetch(): JSONObject {
        val merged = JSONObject()
        for (source in sources) {
            val params = source.getParameters()
            // put replaces an earlier source's value, so with sources (a, b) both setting
            // "user_id", b's value is kept.
            for (key in params.keys()) merged.put(key, params.get(key))
        }
        return merged
    }
}

/**
 * Names the kind of request the parameters are for.
 */
class InventoryCheckParams(private val requestType: String) : QueryParams {
    override fun getParameters(): JSONObject = JSONObject().put("request_type", requestType)
}
