/*
 * Marks the action command failed through its complete listener before a
 * PerformActionErrorReporter is even handed to postOnMainThread for error delivery.
 */
package app.install

import app.commands.ApiCommand.Status
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import app.api.postOnMainThread

class PerformActionFailureHandler(
    val task: PerformActionResponseHandler,
    val error: AIDLInstallationError
) : () -> Unit {
    override fun invoke() {
        task.completeListener.onComplete(Status.FAILURE)
        postOnMainThread(
            PerformActionErrorReporter(
                error,
                task
            )
        )
    }
}
