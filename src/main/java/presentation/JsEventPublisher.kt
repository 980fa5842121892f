/*
 * Turns event dispatches into script calls on HYPREventController, either awaited through
 * evaluateAsync or run directly with evaluate.
 */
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
        return jsEngine.evaluateAsync(publishScript(eventName, params))
    }

    override fun dispatchJsEvent(eventName: String, param: Map<String, Any?>?): Any? =
        jsEngine.evaluate(publishScript(eventName, param))

    /**
     * Example: placement p, event close and params mapping a to 1 give
     * HYPREventController.publishEvent("p", "close", {"a":1}). Quoting keeps any quotes inside the
     * names from breaking the call.
     */
    private fun publishScript(eventName: String, params: Map<String, Any?>?): String {
        val json = if (params == null) "null" else JSONObject(params).toString()
        return "HYPREventController.publishEvent(${JSONObject.quote(placementName)}, ${JSONObject.quote(eventName)}, $json)"
    }

    override suspend fun finalCleanup() {
        jsEngine.evaluateAsync("HYPREventController.destroy(${JSONObject.quote(placementName)})")
    }
}
