/*
 * One task-state read: the task id, an optional callback for the response, errors and progress,
 * and the metadata bundle sent with it.
 */
package app.taskinfo

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/** Reads the state of a task. */
interface TaskInfoQueue {
    data class Request(
        val taskId: String?,
        val callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
        val metadata: Bundle,
    )

    fun launch(request: Request)
}
