/*
 * Reads a task's state through RequestQueue's send, which gets the request's callback and
 * metadata. The built ServiceRequest calls queryStatus with the task id. The service's answer goes
 * to a TaskInfoResponseHandler, which is given the request's callback.
 */
package app.taskinfo

import app.commands.RequestQueue
import app.install.TaskInfoResponseHandler
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Reads a task's state (queryStatus with the task id). */
open class TaskInfoQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), TaskInfoQueue {
    override fun launch(request: TaskInfoQueue.Request) {
        send(request.callback, request.metadata) { service, handleSessionError ->
            ServiceRequest(service, request.metadata, handleSessionError,
                { listener, fallback -> TaskInfoResponseHandler(adapter, listener, request.callback, fallback) },
                { api, metadata, handler -> api.queryStatus(request.taskId, metadata, handler) })
        }
    }
}
