package commands

import api.ApiRequestBase
import app.commands.ApiCommand
import app.commands.CommandCompleteListener
import app.session.InstallSettings

/**
 * Renews the session after a session error; hands on to the retry when it worked, otherwise
 * gives the service's error to the adapter and ends the request.
 */
class ReAuthCommand(settings: InstallSettings?, params: ReAuthParams) :
    ApiCommand<ReAuthCommand.ReAuthParams>(params, null, null, settings) {

    class ReAuthParams(val reAuthErrorAdapter: ApiRequestBase.ReAuthErrorAdapter) : Params()

    override fun execute(listener: CommandCompleteListener) {
        /**
         * Without settings there is nothing to renew with, so the step fails.
         */
        val settings = settings ?: return listener.onComplete(Status.FAILURE)
        /**
         * A null error means the renewal worked. Any error JSON goes to the adapter before the
         * request ends as failed.
         */
        settings.reAuthenticate { errorJson ->
            if (errorJson == null) {
                listener.onComplete(Status.HANDLED)
            } else {
                params.reAuthErrorAdapter.onErrorResponse(errorJson)
                listener.onComplete(Status.FAILURE)
            }
        }
    }
}
