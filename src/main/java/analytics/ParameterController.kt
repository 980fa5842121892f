/*
 * Declares the request parameters the core script asks for. Most members are suspend calls that
 * return a string or a JSON object. getCacheParams, getErrorParams and getInventoryCheckParams
 * instead take a callback name and return nothing.
 */
package analytics

import org.json.JSONObject

/**
 * The request parameters the core script asks for (HYPRRequestParamListener).
 */
interface ParameterController {
    suspend fun getMediationParams(): String
    suspend fun getUnityParams(): String
    suspend fun getBannerParams(bannerId: String): String
    fun getCacheParams(context: String, url: String?, callback: String)
    suspend fun getCatalogFrameParams(catalogFrameId: String): String
    fun getErrorParams(errorAsString: String, callback: String)
    fun getInventoryCheckParams(callback: String, info: String)
    suspend fun getMaxFrameSize(): String
    suspend fun getMraidParams(): JSONObject
    suspend fun getMraidSupportsString(): String
    suspend fun getScreenSize(): String
    suspend fun getTrackingParams(): String
    suspend fun getVastParams(url: String?): JSONObject
}
