/*
 * Runs queued API commands one at a time, passing itself to each as the completion listener.
 * Commands are added with enqueue, and runNext starts the head of the queue. A HANDLED status
 * drops the head and starts the next command. SUCCESS or CANCELLED drop every queued command. In
 * each case the service, tracker and response references are cleared.
 */
package app.commands

class CommandBatch(
    var callback: Callback? = null
) : CommandCompleteListener {
    interface Callback {
        fun onFinished()
    }

    /**
     * The first element is the command that is currently running.
     */
    val pending = mutableListOf<ApiCommand<*>>()
    override fun onComplete(status: ApiCommand.Status) {
        when (status) {
            ApiCommand.Status.SUCCESS -> {
                // Completion ends the whole batch, so every queued command releases its service,
                // tracker and response.
                for (command in pending) {
                    command.service = null
                    command.tracker = null
                    command.response = null
                }
                pending.clear()
            }
            ApiCommand.Status.HANDLED -> {
                // For example, with [A, B, C], a HANDLED from A removes A and starts B, leaving
                // [B, C].
                val current = pending.removeFirstOrNull()
                current?.service = null
                current?.tracker = null
                current?.response = null
                pending.firstOrNull()?.execute(this)
            }
            ApiCommand.Status.CANCELLED -> {
                for (command in pending) {
                    command.service = null
                    command.tracker = null
                    command.response = null
                }
                pending.clear()
            }
            else -> {}
        }
        // Any other status leaves the queue unchanged, but still calls onFinished if the queue is
        // already empty.
        if (pending.isEmpty()) {
            //  only trigger callback if the pending list is empty
            callback?.onFinished()
        }
    }

    fun enqueue(command: ApiCommand<*>): CommandBatch {
        pending.add(command)
        return this
    }

    /**
     * Only the head is started here. Later commands are started from onComplete.
     */
    fun runNext() {
        pending.firstOrNull()?.execute(this)
    }
}
