/*
 * Sends each details request through RequestQueue.send, which supplies the service and a
 * session-error handler. The builder wraps them in a ServiceRequest whose handler factory makes an
 * AppDetailsResponseHandler and whose call runs loadOffer.
 */
package app.details

import app.commands.RequestQueue
import app.install.AppDetailsResponseHandler
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Reads an application's details (loadOffer with its package name). */
open class AppDetailsQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), AppDetailsQueue {
    override fun launch(action: AppDetailsQueue.AppDetailsAction) {
        // Before loadOffer runs, the action bundle is stored under the key "action" in the
        // metadata bundle the request hands in. This changes that bundle in place instead of
        // making a copy.
        send(action.callback, action.metadata) { service, handleSessionError ->
            ServiceRequest(service, action.metadata, handleSessionError,
                { listener, fallback ->
                    AppDetailsResponseHandler(adapter, listener, action.callback, fallback)
                },
                { api, metadata, handler ->
                    api.loadOffer(action.data, metadata.apply { putBundle("action", action.action) }, handler)
                })
        }
    }
}
