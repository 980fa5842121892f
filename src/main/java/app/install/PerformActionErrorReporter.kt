/*
 * When invoked, reports an installation error to the action handler's callback, and skips delivery
 * if that callback is null.
 */
package app.install

import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError

class PerformActionErrorReporter(
    val error: AIDLInstallationError,
    val task: PerformActionResponseHandler
) : () -> Unit {
    override fun invoke() {
        val apps = error.applicationsList
        // Without an application list, one report built by toInstallationError is sent.
        if (apps == null) {
            task.callback?.onError(error.toInstallationError())
        } else {
            // Sends one InstallationError per listed application, sharing the error's code,
            // message, taskId and metadata; an empty list reports nothing.
            for (app in apps) {
                task.callback?.onError(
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
