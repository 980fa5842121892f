package app.install

import app.commands.ApiCommand.Status

/**
 * Marks the install command as successful; no callback is notified here.
 */
class InstallationCompletionHandler(
    val task: InstallResponseHandler
) : () -> Unit {
    override fun invoke() {
        task.commandCompleteListener.onComplete(Status.SUCCESS)
    }
}
