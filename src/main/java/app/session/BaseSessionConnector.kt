package app.session

import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.IgniteConfig
import logging.Logger

/**
 * Base of the session connectors: the service they authenticate with, and the session state.
 */
abstract class BaseSessionConnector(val logger: Logger?, val config: IgniteConfig?) {

    /** Hears the session coming up, or the authentication's error. */
    interface Callback {
        fun onSessionUpdated(session: Session)

        fun onAuthError(error: Error)
    }

    abstract fun getSessionToken(): String?

    abstract fun isAuthenticated(): Boolean

    abstract fun clearSession()

    /**
     * Runs [action]; a failure of the service call is logged and gives [default].
     */
    fun <R> executeOrDefault(default: R, action: () -> R): R = try {
        // Only Exception is caught, so Errors still propagate. With a null logger the failure is
        // dropped without a trace.
        action()
    } catch (e: Exception) {
        logger?.error(e)
        default
    }
}
