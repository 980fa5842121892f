package ads

import org.json.JSONException
import org.json.JSONObject

/**
 * The look the script gives an ad screen (titles, colours, texts), by name.
 */
class UiComponents private constructor(private val components: JSONObject) {

    /** The component named [name] as text, or null when the script gave none. */
    fun get(name: String): String? = if (components.has(name)) components.optString(name) else null

    companion object {
        /** Empty or malformed text gives no components. */
        fun parse(uiComponentsString: String): UiComponents = try {
            UiComponents(JSONObject(uiComponentsString))
        } catch (e: JSONException) {
            // The result is never null: text the parser rejects gives an object whose get()
            // returns null for every name.
            UiComponents(JSONObject())
        }
    }
}
