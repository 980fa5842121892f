/*
 * Handles replies to a cancellation request and overrides only the failure case. It decodes the
 * error, tags it with the wrapper's task id and logs it. It then passes the error to handleError
 * together with a completion action.
 */
package app.install

import android.util.Log
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.internal.models.Data
import app.commands.ApiCommand
import app.commands.CommandCompleteListener
import logging.Logger
import app.api.fromJson

class CancelResponseHandler(
    val logger: Logger?,
    val commandCompleteListener: CommandCompleteListener,
    fallbackOnError: Boolean
) : ResponseHandler(fallbackOnError) {

    override fun onFailure(data: String?) {
        logger?.d("Cancellation failed with error: $data")
        // A null failure payload does nothing, so the completion listener is not called.
        data?.let {
            val responseData = Data.fromJson(data)
            handleError(
                fromJson(responseData.jsonData, Error::class).apply {
                    taskId = responseData.taskId
                    Log.e("[Ignite Svc Cxn API]", this.message.toString())
                },
                NoOpAction,
                {
                    // The completion lambda reports CANCELLED even though this path handles a
                    // failed cancellation.
                    commandCompleteListener.onComplete(ApiCommand.Status.CANCELLED)
                }
            )
        }
    }
}
