/*
 * Declares the base type for installers built on ApiRequestBase. Params carries the response
 * callback, the metadata and action bundles, an optional Context and the list of data strings, and
 * each subclass implements launch to start work for one such Params.
 */
package install

import android.content.Context
import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import api.ApiRequestBase
import ignite.IgniteConfig
import logging.Logger

abstract class InstallerBase(
    config: IgniteConfig?,
    logger: Logger?,
): ApiRequestBase(config, logger) {
    data class Params(
        val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
        val metadata: Bundle,
        val action: Bundle,
        val context: Context?,
        val data: List<String>,
    )
    abstract fun launch(params: Params)
}
