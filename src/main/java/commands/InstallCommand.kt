/*
 * execute packs the request data string and the action bundle into one arguments bundle. It sends
 * them, with the request built from the metadata, to the service's startSession. It then returns
 * without finishing; completion is left to the response handler, which is given the command's
 * listener.
 */
package commands

import android.os.Bundle
import app.commands.ApiCommand
import app.commands.CommandCompleteListener
import app.install.InstallResponseHandler
import app.session.InstallSettings
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import ignite.IgniteServiceApi
import logging.Logger

/**
 * Sends one install request (startSession) and hears its answers through an
 * [InstallResponseHandler]; [InstallCommandParams.handleSessionError] lets a session error hand
 * on to a re-authentication step instead of reaching the caller.
 */
class InstallCommand(
    connector: IgniteServiceApi?,
    logger: Logger?,
    settings: InstallSettings?,
    params: InstallCommandParams,
) : ApiCommand<InstallCommand.InstallCommandParams>(params, connector, logger, settings) {

    /**
     * applicationRequestData arrives already serialized, and execute puts it under "data"
     * unchanged.
     */
    class InstallCommandParams(
        val applicationRequestData: String,
        val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        val metadata: Bundle,
        val action: Bundle,
        val handleSessionError: Boolean,
    ) : Params()

    override fun execute(listener: CommandCompleteListener) {
        /**
         * Without a service the command fails at once and nothing is sent, so the callback hears
         * nothing from this command.
         */
        val service = this.service ?: return listener.onComplete(Status.FAILURE)
        val arguments = Bundle().apply {
            putString("data", params.applicationRequestData)
            putBundle("action", params.action)
        }
        /**
         * listener.onComplete is not called here. InstallResponseHandler calls it, so the command
         * finishes when the service answers, not when this method returns.
         */
        service.startSession(
            arguments,
            buildRequest(params.metadata),
            InstallResponseHandler(logger, listener, params.callback, params.handleSessionError),
        )
    }
}
