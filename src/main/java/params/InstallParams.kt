package params

import android.content.Context
import android.os.Bundle
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

/**
 * An install launch as a request handler reads it: the caller's callback, the context entries are
 * resolved with, and the action options the request carries.
 */
class InstallParams(
    val callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
    val context: Context?,
    val action: Bundle,
)
