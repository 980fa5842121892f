/*
 * Describes one application-list request: an optional callback typed for a response, an error or
 * progress, the caller's metadata, and an action bundle for the service; launch starts the
 * request.
 */
package app.applist

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/** Reads the applications the service offers. */
interface AppListQueue {
    data class Request(
        val callback: IResponseCallback<AppListResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
    )

    fun launch(request: Request)
}
