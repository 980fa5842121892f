/*
 * Describes one request to read an application's details: the caller packs its inputs into an
 * AppDetailsAction and hands it to launch.
 */
package app.details

import android.content.Context
import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/** Reads the details of one application. */
interface AppDetailsQueue {
    /**
     * AppDetailsQueueImpl passes data as the first argument of loadOffer; callback and context may
     * be null.
     */
    data class AppDetailsAction(
        val data: String,
        val callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
        val context: Context?,
    )

    fun launch(action: AppDetailsAction)
}
