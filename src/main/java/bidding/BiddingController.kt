/*
 * Bids through the core script. Each call evaluates a HYPRBiddingController expression in the
 * JsEngine and converts the result.
 */
package bidding

import app.bidding.BidDelegate
import js.JsEngine
import org.json.JSONObject

/**
 * Bidding through the core script's HYPRBiddingController.
 */
interface BiddingController : BidDelegate

object BiddingControllerFactory {
    fun create(jsEngine: JsEngine): BiddingController = ScriptBiddingController(jsEngine)
}

/**
 * Both strings are JSON-quoted, so quotes or backslashes in them stay inside the script's string
 * literals. loadAdWithBid is true only when the script returns true.
 */
private class ScriptBiddingController(private val jsEngine: JsEngine) : BiddingController {
    override val sessionToken: String?
        get() = jsEngine.evaluate("HYPRBiddingController.getSessionToken()") as String?

    override fun loadAdWithBid(placementName: String, bidResponse: String): Boolean =
        jsEngine.evaluate(
            "HYPRBiddingController.loadAdWithBid(${JSONObject.quote(placementName)}, ${JSONObject.quote(bidResponse)})"
        ) == true
}
