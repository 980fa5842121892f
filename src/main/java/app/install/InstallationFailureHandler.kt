package app.install

import app.commands.ApiCommand.Status
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError
import app.api.postOnMainThread

/**
 * Marks the command failed first, then posts error delivery to run later through postOnMainThread.
 */
class InstallationFailureHandler(
    val task: InstallResponseHandler,
    val error: AIDLInstallationError
) : () -> Unit {
    override fun invoke() {
        task.commandCompleteListener.onComplete(Status.FAILURE)
        postOnMainThread(InstallationErrorReporter(error, task))
    }
}
