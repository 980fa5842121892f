/*
 * Sends an application-list request through the base queue's chain. Each attempt builds a
 * ServiceRequest that calls requestOffers with the fixed type "applications", the token-bearing
 * metadata and the caller's action bundle. An AppListResponseHandler reports the answer to the
 * callback.
 */
package app.applist

import app.commands.RequestQueue
import app.install.AppListResponseHandler
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Reads the application list (requestOffers "applications"). */
open class AppListQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), AppListQueue {
    override fun launch(request: AppListQueue.Request) {
        send(request.callback, request.metadata) { service, handleSessionError ->
            ServiceRequest(service, request.metadata, handleSessionError,
                { listener, fallback -> AppListResponseHandler(adapter, listener, request.callback, fallback) },
                { api, metadata, handler -> api.requestOffers("applications", metadata, request.action, handler) })
        }
    }
}
