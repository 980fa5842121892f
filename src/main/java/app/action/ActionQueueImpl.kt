/*
 * Sends an action request through the base queue's chain. Each attempt builds a ServiceRequest
 * whose handler passes the service's answer to the caller's callback, and whose send step calls
 * fetchContent with the app name, the action type and the token-bearing metadata.
 */
package app.action

import app.commands.RequestQueue
import app.install.PerformActionResponseHandler
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Performs an action (fetchContent with the package name and action type). */
open class ActionQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), ActionQueue {
    override fun launch(request: ActionQueue.Request) {
        send(request.callback, request.metadata) { service, handleSessionError ->
            ServiceRequest(service, request.metadata, handleSessionError,
                { listener, fallback -> PerformActionResponseHandler(adapter, listener, request.callback, fallback) },
                { api, metadata, handler -> api.fetchContent(request.appName, request.type, metadata, handler) })
        }
    }
}
