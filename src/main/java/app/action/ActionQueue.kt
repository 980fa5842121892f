/*
 * Describes one action request: the application, the action type, the caller's metadata and an
 * optional callback typed for a response, an error or progress; launch hands the request to an
 * implementation.
 */
package app.action

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/** Performs an action on an application. */
interface ActionQueue {
    data class Request(
        val appName: String,
        val type: String,
        val metadata: Bundle,
        val callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
    )

    fun launch(request: Request)
}
