package app.tasks

import android.os.Bundle

/** Cancels tasks the service runs. */
interface TaskQueue {
    /**
     * taskId may be null. The metadata is sent with the cancel request.
     */
    data class TaskAction(val taskId: String?, val metadata: Bundle)

    fun launch(action: TaskAction)
}
