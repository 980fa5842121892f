/*
 * When invoked, reports an installation error to the handler's callback, and does nothing if that
 * callback is null.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError

class InstallationErrorReporter(
    val error: AIDLInstallationError,
    val parent: InstallResponseHandler
) : () -> Unit {
    override fun invoke() {
        val apps = error.applicationsList
        // Without an application list, one report built by toInstallationError is sent.
        if (apps == null) {
            parent.callback?.onError(error.toInstallationError())
        } else {
            // Sends one InstallationError per listed application, each sharing the error's code,
            // message, taskId and metadata; an empty list sends none.
            for (app in apps) {
                parent.callback?.onError(
                    InstallationError(
                        error.code,
                        error.message,
                        error.taskId,
                        error.partnerMetaData,
                        app
                    )
                )
            }
        }
    }
}
