/*
 * Posts ad tracking events. Each of the three tracking calls sends the platform parameters, as
 * JSON text, to the endpoint it is given. A failed response is logged and reported as an
 * INVALID_ENDPOINT client error. The factory returns the posting implementation built from the
 * platform data, error controller and network controller.
 */
package tracking

import analytics.ClientErrorController
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import data.PlatformData
import js.JsEngine
import network.NetworkController

/**
 * Ad tracking endpoints (sharing, completion, duration update): each is posted with the platform
 * parameters.
 */
interface EventController {
    suspend fun trackSharing(endpoint: String)
    suspend fun trackCompletion(endpoint: String)
    suspend fun trackDurationUpdate(endpoint: String)
}

object EventControllerFactory {
    fun create(
        jsEngine: JsEngine,
        distributorId: String,
        userId: String,
        platformData: PlatformData,
        errorController: ClientErrorController,
        networkController: NetworkController,
        threadAssert: ThreadAssert
    ): EventController = PostingEventController(platformData, errorController, networkController)
}

private class PostingEventController(
    private val platformData: PlatformData,
    private val errorController: ClientErrorController,
    private val networkController: NetworkController
) : EventController {
    override suspend fun trackSharing(endpoint: String) = post("sharing", endpoint)

    override suspend fun trackCompletion(endpoint: String) = post("completion", endpoint)

    override suspend fun trackDurationUpdate(endpoint: String) = post("duration update", endpoint)

    /**
     * A non-successful response does not throw here. For example, if trackCompletion gets a 500
     * response, this logs "Tracking completion failed with 500" and reports severity 2 with the
     * endpoint. A successful response does nothing.
     */
    private suspend fun post(kind: String, endpoint: String) {
        val response = networkController.post(endpoint, platformData.getParameters().toString())
        if (!response.isSuccessful) {
            HyprMXLog.e("Tracking $kind failed with ${response.code}")
            errorController.reportError(ClientErrorType.INVALID_ENDPOINT, "Tracking $kind failed: $endpoint", 2)
        }
    }
}
