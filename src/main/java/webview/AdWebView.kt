package webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

/**
 * The web view an offer is shown in, set up from the offer's web view settings ([ad], JSON text).
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AdWebView(context: Context, ad: String) : WebView(context) {

    init {
        // Construction throws JSONException if ad is not a JSON object.
        val params = JSONObject(ad)
        settings.javaScriptEnabled = params.optBoolean("javascript", true)
        settings.domStorageEnabled = params.optBoolean("dom_storage", true)
        // A missing or empty user_agent keeps the WebView's default agent.
        params.optString("user_agent").takeIf { it.isNotEmpty() }?.let { settings.userAgentString = it }
    }

    /** Shows [html] (a catalog or thank-you frame). */
    fun loadContent(html: String) {
        // A null base URL gives the page no origin of its own, so relative links in html have
        // nothing to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
