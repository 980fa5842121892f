/*
 * Turns the service's replies to an application-details request into results on the caller's
 * response callback. Each of the four reply kinds hands its raw string to a different inherited
 * helper. Only an acknowledgement is decoded here, in two steps: first the outer Data wrapper,
 * then the wrapper's jsonData into an application summary.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.ApplicationSummaryData
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.internal.models.Data
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import app.commands.CommandCompleteListener
import logging.Logger
import app.api.fromJson

class AppDetailsResponseHandler(
    val logger: Logger?,
    val commandCompleteListener: CommandCompleteListener,
    val responseCallback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    override fun onFailure(data: String?) {
        logger?.d("Get application details failed with data: $data")
        parseError(data, commandCompleteListener, responseCallback)
    }

    override fun onAck(data: String?) {
        logger?.d("Get application details success $data")
        // A null acknowledgement payload produces neither a success notification nor a completion
        // callback.
        data?.let {
            val responseData = Data.fromJson(data)
            // jsonData is itself a JSON string held inside the wrapper, so it is parsed a second
            // time.
            val decodedData = fromJson(responseData.jsonData, ApplicationSummaryData::class)

            val response = AppDetailsResponse(null, decodedData.applicationSummary)
            // Partner metadata comes from the outer wrapper, not the inner payload, so it is
            // copied onto the response separately.
            response.partnerMetaData = responseData.partnerMetadata

            notifySuccess(response, responseCallback, commandCompleteListener)
        }

    }

    override fun onUpdate(data: String?) {
        logger?.d("Get application details start $data")
        startTask(data, responseCallback)
    }

    override fun onNotify(data: String?) {
        logger?.d("Get applications details scheduled")
        scheduleTask(data, responseCallback)
    }
}
