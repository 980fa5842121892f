package presentation

import js.JsEngine
import org.json.JSONObject

/**
 * [EventPublisher] over the JS engine: events go to the script's `HYPREventController`, addressed
 * by placement name.
 */
class JsEventPublisher(
    private val jsEngine: JsEngine,
    private val placementName: String
) : EventPublisher {

    override fun getPlacementName(): String = placementName

    override suspend fun dispatchEventAndAwait(eventName: String, params: Map<String, Any?>?): Any? {
        val json = if (params == null) "null" else JSONObject(params).toString()
        return jsEngine.evaluateAsync(
            "HYPREventController.publishEvent(${JSONObject.quote(placementName)}, ${JSONObject.quote(eventName)}, $json)"
        )
    }

    override suspend fun finalCleanup() {
        jsEngine.evaluateAsync("HYPREventController.destroy(${JSONObject.quote(placementName)})")
    }
}
