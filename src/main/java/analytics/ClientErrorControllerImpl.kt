/*
 * Reports client errors by HTTP POST, both for native callers through reportError and for scripts,
 * which reach this object as HYPRErrorController. Both paths launch a coroutine in the injected
 * scope. That coroutine logs the report, drops it when it falls below the minimum severity, and
 * otherwise posts the query parameters with the message, the type key and the log's stored
 * messages. Scripts can change the endpoint and the threshold at any time, and each later report
 * uses the current values.
 */
package analytics

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.HyprMXProperties
import js.JsEngine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import network.NetworkController
import org.json.JSONException
import params.QueryParams
import app.util.isValidUrl

internal class ClientErrorControllerImpl(
    private var endpoint: String =
        "${HyprMXProperties.baseUrl}/client_error_captures",
    private var minSeverity: Int = 3,
    private val queryParams: QueryParams,
    jsEngine: JsEngine,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert,
    scope: CoroutineScope
) : ClientErrorController, CoroutineScope by scope + CoroutineName("ClientErrorController") {

    init {
        jsEngine.addInterface(this, "HYPRErrorController")
    }

    override fun reportError(errorType: ClientErrorType, errorMessage: String, severity: Int) {
        launch {
            sendClientError(errorType.name, errorMessage, severity)
        }
    }

    @RetainMethodSignature
    suspend fun sendClientErrorCapture(source: String, errorType: String, errorMessage: String, severity: Int) {
        launch {
            sendClientError(errorType, errorMessage, severity)
        }
    }

    private suspend fun sendClientError(errorType: String, errorMessage: String, severity: Int) {
        HyprMXLog.d(
            """
            Client Error Capture:
                type: $errorType
                message: $errorMessage
                severity: $severity
        """
        )
        // The threshold is inclusive: with the default of 3, a severity-3 report is posted, while
        // a severity-2 report is only logged.
        if (severity < minSeverity) return

        try {
            val body = queryParams.build()
            body.put("errorMessage", errorMessage)
            body.put("errorTypeKey", errorType)
            body.put("value", HyprMXLog.getLoggedMessages())
            val response = networkController.post(endpoint, body.toString())
            if (response.isSuccessful) {
                HyprMXLog.d("Successfully sent client error captures")
            }
        } catch (e: JSONException) {
            // A JSON error while building the body skips the post and goes to the thread assert
            // instead.
            threadAssert.shouldNeverBeCalled(e.message)
        }
    }

    /**
     * Sets the error configuration using the data supplied by the caller.
     *
     * @param endpoint The endpoint where all errors should be sent.
     * @param minSeverity The minimum severity of the errors to send.
     */
    @RetainMethodSignature
    suspend fun setErrorConfiguration(endpoint: String, minSeverity: Int) {
        // This is stored before the endpoint check, so a rejected URL keeps the old endpoint but
        // still applies the new threshold.
        this.minSeverity = minSeverity
        if (endpoint.isValidUrl()) {
            this.endpoint = endpoint
        } else {
            // The rejection is reported at severity 4 to the old endpoint, and it is sent only if
            // 4 meets the threshold just stored; with a threshold of 5 it is only logged.
            reportError(
                ClientErrorType.INVALID_ENDPOINT,
                "Invalid Endpoint: $endpoint",
                4
            )
        }
    }
}
