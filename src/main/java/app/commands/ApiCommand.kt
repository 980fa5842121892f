package app.commands

import android.os.Bundle
import app.session.InstallSettings
import ignite.IgniteServiceApi
import logging.Logger

/**
 * One step of a request to the installer service. A step reports how it ended to its
 * [CommandCompleteListener]: SUCCESS or FAILURE end the request, HANDLED hands on to the next
 * step (as after a session error that a re-authentication step takes up), CANCELLED drops it.
 */
abstract class ApiCommand<P : ApiCommand.Params>(
    val params: P,
    var service: IgniteServiceApi?,
    val logger: Logger?,
    val settings: InstallSettings?,
) {
    open class Params

    enum class Status { SUCCESS, HANDLED, FAILURE, CANCELLED }

    /** Logs the course of the request; released with the command. */
    var tracker: Logger? = logger

    /** The last answer the step received. */
    var response: String? = null

    abstract fun execute(listener: CommandCompleteListener)

    /**
     * The caller's metadata with the session token the service checks.
     */
    fun buildRequest(metadata: Bundle): Bundle = Bundle(metadata).apply {
        // The copy leaves the caller's bundle unchanged; with no settings or no token the key
        // keeps whatever the caller set.
        settings?.sessionToken()?.let { putString(SESSION_TOKEN, it) }
    }

    /**
     * Chains [next] after this step: it runs when this one ends HANDLED.
     */
    open fun runNext(next: ApiCommand<*>): ApiCommand<*> = CommandChain(this).runNext(next)

    companion object {
        const val SESSION_TOKEN = "sessionToken"
    }
}

/**
 * Runs its steps in order while each ends HANDLED; then tells its own listener HANDLED, so a
 * [CommandBatch] of chains moves on to the next one. A chain runs once: a batch started again
 * while its head chain still waits for the service does not send that request twice.
 */
internal class CommandChain(first: ApiCommand<*>) :
    ApiCommand<ApiCommand.Params>(Params(), null, null, null) {
    private val steps = mutableListOf<ApiCommand<*>>(first)

    /**
     * Appends to this chain instead of wrapping it again, so a.runNext(b).runNext(c) runs a, b, c
     * in one chain.
     */
    override fun runNext(next: ApiCommand<*>): ApiCommand<*> {
        steps.add(next)
        return this
    }

    private var started = false

    override fun execute(listener: CommandCompleteListener) {
        if (started) return
        started = true
        run(0, listener)
    }

    private fun run(index: Int, listener: CommandCompleteListener) {
        // After the last step the chain itself reports HANDLED; a chain of two ends when index
        // reaches 2.
        val step = steps.getOrNull(index) ?: return listener.onComplete(Status.HANDLED)
        // A step that reports more than once is heard only the first time.
        var ended = false
        step.execute(object : CommandCompleteListener {
            override fun onComplete(status: Status) {
                if (ended) return
                ended = true
                // A step ending in any other status stops the chain; the remaining steps never
                // run.
                if (status == Status.HANDLED) run(index + 1, listener) else listener.onComplete(Status.HANDLED)
            }
        })
    }
}
