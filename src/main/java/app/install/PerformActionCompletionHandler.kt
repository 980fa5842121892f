package app.install

import app.commands.ApiCommand.Status

/**
 * Hands the action command on after a session error, so the re-authentication step runs; the
 * callback is not notified here.
 */
class PerformActionCompletionHandler(
    val task: PerformActionResponseHandler
) : () -> Unit {
    override fun invoke() {
        task.completeListener.onComplete(Status.HANDLED)
    }
}
