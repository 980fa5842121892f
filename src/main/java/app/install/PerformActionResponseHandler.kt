/*
 * Receives string messages about an action and passes each kind to inherited ResponseHandler
 * helpers. Failure and acknowledgement messages are parsed as Data, whose jsonData holds an
 * installation error or an Application. A parse that returns null throws JSONException. Update and
 * notify messages go on unparsed, with the callback.
 */
package app.install

import app.commands.CommandCompleteListener
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import com.welsavel.ignite.cl.aidl.internal.models.Data
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import app.api.fromJson

/**
 * fallbackOnError goes straight to the ResponseHandler constructor; logger and callback may be
 * null.
 */
class PerformActionResponseHandler(
    private val logger: Logger?,
    val completeListener: CommandCompleteListener,
    val callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    override fun onUpdate(message: String?) {

        logger?.info("Installation started for $message")
        startTask(message, callback)
    }

    override fun onFailure(message: String?) {

        logger?.error("Installation failed for with error: $message")

        // A null failure message is dropped, so nothing is parsed or handled.
        if (message != null) {
            val data = Data.fromJson(message)
            val json = JSONObject(data.jsonData)
            val aidlInstallationError =
                fromJson(json.toString(), AIDLInstallationError::class)
                    ?: throw JSONException("Unable to parse json")

            // The task id comes from the Data wrapper, because the error object is built only from
            // its jsonData.
            aidlInstallationError.taskId = data.taskId

            handleError(
                aidlInstallationError,
                PerformActionFailureHandler(this, aidlInstallationError),
                PerformActionCompletionHandler(this)
            )
        }
    }

    override fun onAck(message: String?) {

        logger?.info("Launch successful for $message")

        message?.let {

            val data = Data.fromJson(it)
            val json = JSONObject(data.jsonData)
            val app = fromJson(json.toString(), Application::class)
                ?: throw JSONException("Unable to parse json")

            notifySuccess(
                PerformActionResponse(data.taskId!!, app, data.partnerMetadata),
                callback,
                completeListener
            )
        }
    }

    /**
     * Unlike onUpdate, this schedules the task instead of starting it, and logs nothing.
     */
    override fun onNotify(message: String?) {

        scheduleTask(message, callback)
    }

}
