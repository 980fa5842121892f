package app.params

import org.json.JSONObject

/**
 * The VAST parameters of one cached ad media URL.
 */
interface PreloadedVastCache {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun getVastParams(url: String): JSONObject
}
