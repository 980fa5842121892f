/*
 * Cancels a task through RequestQueue's send. The built ServiceRequest calls updateSession with
 * the task id, a new empty Bundle and the request. send gets no callback, so the outcome reaches
 * only the CancelResponseHandler.
 */
package app.tasks

import android.os.Bundle
import app.commands.RequestQueue
import app.install.CancelResponseHandler
import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/** Cancels a task (updateSession with the task id); the service's refusal is logged. */
open class TaskQueueImpl(
    api: IgniteServiceApi? = null,
    adapter: RequestAdapter? = null,
    settings: InstallSettings? = null,
) : RequestQueue(api, adapter, settings), TaskQueue {
    override fun launch(action: TaskQueue.TaskAction) {
        send(null, action.metadata) { service, handleSessionError ->
            ServiceRequest(service, action.metadata, handleSessionError,
                { listener, fallback -> CancelResponseHandler(adapter, listener, fallback) },
                { api, request, handler -> api.updateSession(action.taskId, Bundle(), request, handler) })
        }
    }
}
