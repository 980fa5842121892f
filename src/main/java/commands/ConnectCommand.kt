package commands

import app.commands.ApiCommand
import app.commands.CommandCompleteListener
import ignite.IgniteServiceApi
import logging.Logger

/**
 * First step of a request: hands on while the service's binder is alive, fails otherwise.
 */
class ConnectCommand(connector: IgniteServiceApi?, logger: Logger?) :
    ApiCommand<ApiCommand.Params>(Params(), connector, logger, null) {
    override fun execute(listener: CommandCompleteListener) {
        // A null service, a null binder or a dead binder all count as not connected, and the
        // request then fails.
        val alive = service?.asBinder()?.pingBinder() == true
        if (!alive) logger?.warn("Ignite Service is not connected")
        listener.onComplete(if (alive) Status.HANDLED else Status.FAILURE)
    }
}
