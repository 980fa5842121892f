/*
 * Sends each inventory request through RequestQueue.send, which supplies the service and a
 * session-error handler. The work itself is done by the GetAppsCommand built there.
 */
package app.inventory

import app.commands.GetAppsCommand
import app.commands.RequestQueue
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Reads the inventory through a [GetAppsCommand]. */
open class InventoryQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), InventoryQueue {
    override fun launch(request: InventoryQueue.Request) {
        // The command gets the callback, both bundles and the session-error handler from send,
        // together with the queue's adapter and settings.
        send(request.callback, request.metadata) { service, handleSessionError ->
            GetAppsCommand(service, adapter, settings,
                GetAppsCommand.Params(request.callback, request.metadata, request.action, handleSessionError))
        }
    }
}
