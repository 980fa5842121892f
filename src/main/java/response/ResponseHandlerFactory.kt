package response

import app.install.InventoryResponseHandler
import ignite.IgniteCallback
import logging.Logger

/**
 * Builds the callback that reads the service's answers for a delegate.
 */
class ResponseHandlerFactory {
    /**
     * tracker may be null and is passed to the handler unchanged.
     */
    fun create(delegate: ResponseDelegates, tracker: Logger?): IgniteCallback = when (delegate) {
        is ResponseDelegates.AppsPackages ->
            InventoryResponseHandler(tracker, delegate.listener, delegate.userCallback, delegate.handleSessionError)
    }
}
