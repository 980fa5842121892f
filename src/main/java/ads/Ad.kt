package ads

import analytics.ClientErrorController
import app.util.Result
import com.hyprmx.android.sdk.utility.ClientErrorType
import org.json.JSONException
import org.json.JSONObject

/**
 * An offer the script asks to show. [type] picks the view controller ("web_traffic",
 * "vast_video"; anything else is shown in a full-screen web view).
 */
open class Ad(val type: String, private val webView: JSONObject?) {

    /** The web view settings the offer carries, as JSON text ("{}" when it has none). */
    fun webViewParams(): String = webView?.toString() ?: "{}"

    companion object {
        /**
         * Parses the script's offer JSON; a web-traffic offer lists its pages under "pages".
         * With [reportError], a failure is also sent to [errorController].
         */
        fun parse(adJsonString: String, reportError: Boolean, errorController: ClientErrorController): Result<Ad> {
            // Only JSONException becomes a Failure; any other exception leaves parse.
            return try {
                val json = JSONObject(adJsonString)
                // A missing "type" throws JSONException, so the offer becomes a Failure.
                val type = json.getString("type")
                // A missing or non-object "webview" gives null, and webViewParams() then returns
                // "{}".
                val webView = json.optJSONObject("webview")
                if (type == "web_traffic") {
                    // A web_traffic offer with no "pages" array fails as a whole; no offer is
                    // built from partial pages.
                    val pages = json.getJSONArray("pages")
                    Result.Success(WebTrafficAd(webView, List(pages.length()) { pages.getString(it) }))
                } else {
                    Result.Success(Ad(type, webView))
                }
            } catch (e: JSONException) {
                if (reportError) {
                    errorController.reportError(ClientErrorType.HYPRErrorAdDisplay, "Could not parse the offer: ${e.message}", 2)
                }
                Result.Failure("Could not parse the offer.", 1, e)
            }
        }
    }
}
