package app.install

import app.api.ApiUtils
import app.commands.ApiCommand.Status
import com.welsavel.ignite.cl.aidl.internal.models.AIDLInstallationError

/**
 * Marks the command failed first, then posts error delivery to run later through ApiUtils.post.
 */
class InstallationFailureHandler(
    val task: InstallResponseHandler,
    val error: AIDLInstallationError
) : () -> Unit {
    override fun invoke() {
        task.commandCompleteListener.onComplete(Status.FAILURE)
        ApiUtils.post(InstallationErrorReporter(error, task))
    }
}
