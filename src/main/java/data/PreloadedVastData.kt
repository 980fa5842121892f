/*
 * Both methods ask the cache controller at call time. getParameters lists the URLs it returns, and
 * getVastParams tells whether one URL is cached.
 */
package data

import app.params.PreloadedVastCache
import org.json.JSONArray
import org.json.JSONObject
import params.QueryParams
import preload.CacheController

/**
 * The VAST parameters: which ad media the cache holds.
 */
interface PreloadedVastData : QueryParams, PreloadedVastCache

class PreloadedVastDataImpl(private val cacheController: CacheController) : PreloadedVastData {
    override fun getParameters(): JSONObject =
        JSONObject().put("preloaded_vast", JSONArray(cacheController.cachedUrls()))

    override suspend fun getVastParams(url: String): JSONObject =
        JSONObject().put("vast_url", url).put("cached", cacheController.isCached(url))
}
