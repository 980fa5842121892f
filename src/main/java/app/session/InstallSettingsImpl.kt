/*
 * Keeps the client's session with the bound service. setState(Connected) marks the service bound
 * and has a SessionConnector, which reports back to this object, authenticate with the client id
 * and secret. A granted session reaches the connection callback as onConnected, and a refused one
 * as notifyError. The bound flag gates onConnected, isActive and isConnected, and release clears
 * it along with the connector's session. The connection callback is held weakly, so once it is
 * collected nobody is told.
 */
package app.session

import android.content.Context
import app.request.RequestAdapter
import com.welsavel.ignite.cl.aidl.client.models.Session
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import ignite.IgniteServiceApi
import install.AuthReplyCallbackFactory
import install.AuthReplyParams
import java.lang.ref.WeakReference

/**
 * Authenticates with the client id and secret once the service is connected, through a
 * [SessionConnector], and tells the connection when the session is up or refused.
 */
class InstallSettingsImpl(
    private val requestHandler: RequestAdapter,
    private val api: IgniteServiceApi,
    private val context: WeakReference<Context>,
    private val connectCallback: WeakReference<InstallSettings.ConnectCallback>,
    private val clientId: String?,
    clientSecret: String,
) : InstallSettings, BaseSessionConnector.Callback {

    private val connector = SessionConnector(
        requestHandler, api, context, WeakReference(this), clientId, clientSecret
    )

    /**
     * Volatile, so a write in setState or release is seen by reads made on other threads.
     */
    @Volatile
    private var bound = false

    override fun setState(state: InstallSettings.State) {
        when (state) {
            InstallSettings.Connected -> {
                bound = true
                connector.authenticate(AuthParams())
            }
        }
    }

    override fun onSessionUpdated(session: Session) {
        requestHandler.debug("[Ignite Svc Cxn API] session is up for $clientId")
        // A session that arrives after release is not announced, because bound is false by then.
        if (bound) connectCallback.get()?.onConnected()
    }

    override fun onAuthError(error: Error) {
        connectCallback.get()?.notifyError(error)
    }

    override fun isActive(): Boolean = bound && connector.isAuthenticated()

    override fun isConnected(): Boolean = bound && api.asBinder().pingBinder()

    override fun sessionToken(): String? = connector.getSessionToken()

    override fun reAuthenticate(done: (String?) -> Unit) {
        // Without an authenticated session there is nothing to renew, so done hears null at once
        // and the connector is not called.
        if (!connector.isAuthenticated()) return done(null)
        connector.reAuthenticate(ReAuthParams(AuthReplyCallbackFactory().create(AuthReplyParams(null), done)))
    }

    override fun release() {
        bound = false
        connector.clearSession()
    }
}
