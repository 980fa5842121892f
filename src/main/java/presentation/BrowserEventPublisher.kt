package presentation

import js.JsEngine
import org.json.JSONObject

/**
 * An [EventPublisher] for a browser screen, which also knows the page it shows.
 */
interface BrowserEventPublisher : EventPublisher {
    /** The URL the script has open for this browser, or null before any. */
    fun getCurrentUrl(): String?
}

/**
 * [BrowserEventPublisher] over the JS engine: the page URL comes from the script's
 * `HYPRBrowserController`, addressed by placement name.
 */
class JsBrowserEventPublisher(
    private val jsEngine: JsEngine,
    private val placementName: String
) : BrowserEventPublisher, EventPublisher by JsEventPublisher(jsEngine, placementName) {

    /**
     * JSONObject.quote turns the name into a string literal; any result that is not a String
     * becomes null.
     */
    override fun getCurrentUrl(): String? =
        jsEngine.evaluate("HYPRBrowserController.getCurrentUrl(${JSONObject.quote(placementName)})") as? String
}
