/*
 * Implements IResponseCallback by appending one text line per callback to heard, so tests can
 * compare the sequence of events that a request produced.
 */
package ignitetest

import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo

/** Records what a request's callback hears, one line per event. */
class Recorder<R, E, P> : IResponseCallback<R, E, P> {
    /**
     * Lines are kept in arrival order; each starts with the event name and a space, which the
     * tests split on.
     */
    val heard = mutableListOf<String>()
    override fun onScheduled(taskInfo: TaskInfo) { heard.add("scheduled ${taskInfo.taskId}") }
    override fun onStart(taskInfo: TaskInfo) { heard.add("start ${taskInfo.taskId}") }
    override fun onProgress(taskProgress: P) { heard.add("progress $taskProgress") }
    override fun onSuccess(taskResponse: R) { heard.add("success $taskResponse") }
    override fun onError(error: E) { heard.add("error $error") }
}
