/*
 * Authenticates a client with the service and keeps the session that results. authenticate wraps a
 * DefaultAuthCallback in an AuthReplyCallback and hands it to executeOrDefault. When a session
 * arrives, it is stored, and the success action registers a SessionUpdateCallback. On failure, the
 * error is passed to the external callback. reAuthenticate works only after a session exists.
 * clearSession drops the session, which gates later calls.
 */
package app.session

import app.analytics.AnalyticsSender as Analytics
import android.content.Context
import app.api.IgniteApi
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.IgniteConfig
import install.AuthReplyCallback
import install.AuthReplyCallbackFactory
import install.AuthReplyParams
import java.lang.ref.WeakReference
import logging.Logger

class SessionConnector(logger: Logger?,
                       config: IgniteConfig?,
                       val contextRef: WeakReference<Context>,
                       val callbackRef: WeakReference<BaseSessionConnector.Callback>,
                       val clientId: String?,
                       val clientSecret: String) : BaseSessionConnector(logger, config) {

    /**
     * Both actions stay empty, but the base class still stores the session and sends analytics.
     */
    inner class NoopAuthCallback : AuthCallback()

    /**
     * On success, registers for session updates. On error, notifies the external callback.
     */
    inner class DefaultAuthCallback : AuthCallback(AuthSuccessAction(this@SessionConnector), AuthErrorAction(this@SessionConnector))

    private class AuthSuccessAction(private val connector: SessionConnector) : () -> Unit {

        override fun invoke() {
            IgniteApi.registerCallback(SessionUpdateCallback(connector))
        }
    }

    private class AuthErrorAction(private val connector: SessionConnector) : (Error) -> Unit {

        override fun invoke(error: Error) {
            // If the external callback has been garbage-collected, the error goes nowhere.
            connector.callbackRef.get()?.onAuthError(error)
        }
    }

    abstract inner class AuthCallback(
        val onSuccess: () -> Unit = {},
        val onError: (Error) -> Unit = {}
    ) {

        fun onSessionUpdated(newSession: Session) {
            val context = contextRef.get()
            logger?.debug("[Ignite Svc Cxn API] session for ${context?.packageName} was updated: $newSession")
            // The session is stored before onSuccess runs and whether or not the context is still
            // alive, so isAuthenticated is already true inside the success action.
            session = newSession
            if (context != null) {
                // report the successful authentication
                Analytics.sendEvent(context, 110003, null)
            }
            onSuccess()
        }

        fun onAuthError(error: Error) {
            val context = contextRef.get()
            logger?.debug("[Ignite Svc Cxn API] authorisation for ${context?.packageName} with client id: $clientId failed")
            if (context != null) {
                // report the failed authentication
                Analytics.sendEvent(context, 110004, error.message)
            }
            // The current session is kept as it is; a failure does not clear it.
            onError(error)
        }
    }

    var session: Session? = null

    fun authenticate(params: AuthParams) {
        AuthReplyCallbackFactory().create(AuthReplyParams(DefaultAuthCallback()), null).let {
            // The reply callback is created with a second argument of null. Only the callback
            // object and the client secret reach AuthenticateAction.
            result -> executeOrDefault(Unit, AuthenticateAction(this, clientSecret, result))
        }
    }

    fun reAuthenticate(params: ReAuthParams) {
        if (!isAuthenticated()) {
            logger?.warn("[Ignite Svc Cxn API] try to call reAuthenticate before authentication")
            return
        }

        val callback = params.callback
        // A null callback is silently ignored.
        if (callback != null) {
            if (callback is AuthReplyCallback) {
                // The reply is redirected to a NoopAuthCallback. A successful re-authentication
                // then refreshes the session but does not register a second SessionUpdateCallback,
                // and its errors do not reach the external callback.
                callback.setCallback(NoopAuthCallback())
            }
            // A callback that is not an AuthReplyCallback is still executed, but its callback is
            // left as it was.
            executeOrDefault(Unit, AuthenticateAction(this, clientSecret, callback))
        }
    }

    /**
     * Returns null whenever there is no session.
     */
    override fun getSessionToken(): String? = session?.token

    override fun isAuthenticated(): Boolean = session != null

    override fun clearSession() {
        // After this, isAuthenticated is false, and reAuthenticate returns early until
        // authentication succeeds again.
        session = null
    }
}
