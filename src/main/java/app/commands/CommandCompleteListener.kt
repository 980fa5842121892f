package app.commands

/**
 * Hears how a command ended.
 */
interface CommandCompleteListener {
    /**
     * CommandBatch reacts here by advancing, clearing or keeping its queue.
     */
    fun onComplete(status: ApiCommand.Status)
}
