package response

import app.install.PackageInventoryCommand
import ignite.IgniteCallback
import logging.Logger

/**
 * Builds the callback that reads the service's answers for a delegate.
 */
class ResponseHandlerFactory {
    fun create(delegate: ResponseDelegates, tracker: Logger?): IgniteCallback = when (delegate) {
        is ResponseDelegates.AppsPackages ->
            PackageInventoryCommand(tracker, delegate.listener, delegate.userCallback, delegate.handleSessionError)
    }
}
