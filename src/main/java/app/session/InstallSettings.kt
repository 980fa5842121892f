package app.session

import app.error.ErrorListener

/**
 * The client's session with the bound service: authenticated once the service is connected,
 * renewed after a session error, released when the service goes away.
 */
interface InstallSettings {

    /** Hears that the session is up; errors that end it go to [notifyError]. */
    interface ConnectCallback : ErrorListener {
        fun onConnected()
    }

    /** A connection that follows the session's state. */
    interface Listener : ConnectCallback

    /** States the connection passes through. */
    sealed interface State

    /** The service is bound: authenticate. */
    object Connected : State

    /** The session settings a session configuration carries. */
    class Settings

    /**
     * Connected is the only State declared here.
     */
    fun setState(state: State)

    /** Bound and authenticated. */
    fun isActive(): Boolean

    /** Bound to a live service. */
    fun isConnected(): Boolean

    fun sessionToken(): String?

    /** Renews the session; [done] hears null, or the service's error JSON. */
    fun reAuthenticate(done: (String?) -> Unit)

    fun release()
}
