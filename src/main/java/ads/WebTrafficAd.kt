package ads

import org.json.JSONObject

/**
 * A web-traffic offer: the pages it visits, in order.
 */
class WebTrafficAd(webView: JSONObject?, val pages: List<String>) : Ad("web_traffic", webView)
