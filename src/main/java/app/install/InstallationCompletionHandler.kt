package app.install

import app.commands.ApiCommand.Status

/**
 * Hands the install command on after a session error, so the re-authentication step runs; no
 * callback is notified here.
 */
class InstallationCompletionHandler(
    val task: InstallResponseHandler
) : () -> Unit {
    override fun invoke() {
        task.commandCompleteListener.onComplete(Status.HANDLED)
    }
}
