package api

import android.os.Bundle
import app.api.runSafely
import caller.CallerContext
import ignite.IgniteConfig
import logging.Logger

/**
 * Base of the request senders: the service they send through, their logger, and the safe-call
 * wrapper around their work.
 */
abstract class ApiRequestBase(
    val connector: IgniteConfig?,
    val logger: Logger?,
) : CallerContext {

    /**
     * Hears the service's error answer when a re-authentication fails.
     */
    interface ReAuthErrorAdapter {
        fun onErrorResponse(value: String)
    }

    /**
     * Passes this sender's logger, which may be null, to the shared app.api.runSafely together
     * with the default and the command.
     */
    fun <R> runSafely(default: R, command: () -> R): R = runSafely(default, logger, command)

    /**
     * A copy of the caller's metadata, so the request can add its own keys.
     */
    fun prepareMetadata(metadata: Bundle): Bundle = Bundle(metadata)
}
