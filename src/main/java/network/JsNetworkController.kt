/*
 * Lets the core script POST through HYPRNativeNetworkController and answers by evaluating its
 * named callback.
 */
package network

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Network requests the core script makes (HYPRNativeNetworkController): the answer goes to the
 * script's callback as (code, body).
 */
interface JsNetworkController {
    fun postRequest(url: String, body: String, callback: String)
}

class JsNetworkControllerImpl(
    private val networkController: NetworkController,
    private val jsEngine: JsEngine,
    private val scope: CoroutineScope
) : JsNetworkController {
    init {
        jsEngine.addInterface(this, "HYPRNativeNetworkController")
    }

    @RetainMethodSignature
    override fun postRequest(url: String, body: String, callback: String) {
        scope.launch {
            val response = networkController.post(url, body)
            // The body is quoted as a JSON string literal, so callback cb with code 200 and body
            // ok runs cb(200, "ok"). A connection failure arrives as code 0.
            jsEngine.evaluate("$callback(${response.code}, ${JSONObject.quote(response.body)})")
        }
    }
}
