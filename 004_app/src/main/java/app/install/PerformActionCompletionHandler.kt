package app.install

import app.commands.ApiCommand.Status

/**
 * Completes the action command with success; the callback is not notified here.
 */
class PerformActionCompletionHandler(
    val task: InstallCallbackCommand
) : () -> Unit {
    override fun invoke() {
        task.completeListener.onComplete(Status.SUCCESS)
    }
}
