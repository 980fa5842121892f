/*
 * Describes a request to list the device's installed packages: the caller packs its inputs into a
 * Request and hands it to launch.
 */
package app.inventory

import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.error.Error

/** Reads the packages installed on the device. */
interface InventoryQueue {
    /**
     * The callback may be null. metadata and action are separate bundles that go to the command
     * unchanged.
     */
    data class Request(
        val callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
        val metadata: Bundle,
        val action: Bundle,
    )

    fun launch(request: Request)
}
