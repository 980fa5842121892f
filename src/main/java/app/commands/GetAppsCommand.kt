package app.commands

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.IgniteServiceApi
import logging.Logger
import app.session.InstallSettings
import response.ResponseDelegates
import response.ResponseHandlerFactory

/**
 * Requests the apps packages through the [IgniteServiceApi] and reports the outcome to the listener.
 */
class GetAppsCommand(
    service: IgniteServiceApi?,
    logger: Logger?,
    settings: InstallSettings?,
    params: Params
) : ApiCommand<GetAppsCommand.Params>(
    params,
    service,
    logger,
    settings
) {

    data class Params(
        val callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
        val shouldHandleExpiration: Boolean,
    ) : ApiCommand.Params()


    /**
     * With a null service nothing is sent and the listener is never notified, so a batch
     * waiting on it never advances.
     */
    override fun execute(listener: CommandCompleteListener) {
        /**
         * Reads params into a local once so the handler and the request both use the same Params
         * instance.
         */
        val currentParams = params
        service?.let { api ->
            val handler = ResponseHandlerFactory().create(
                delegate = ResponseDelegates.AppsPackages(
                    listener = listener,
                    userCallback = currentParams.callback,
                    handleSessionError = currentParams.shouldHandleExpiration,
                ),
                tracker = tracker
            )

            // The handler reports to the listener through the delegate, and shouldHandleExpiration
            // sets handleSessionError on it.
            api.requestOffers("inventory", buildRequest(currentParams.metadata), currentParams.action, handler)
        }
    }

}
