package app.session

/**
 * Registered once a session is granted; tells the connector's callback about the session.
 */
class SessionUpdateCallback(private val connector: SessionConnector) {
    fun onSessionUpdated() {
        // Once clearSession() has run, updates stop here and never reach the outer callback.
        val session = connector.session ?: return
        connector.callbackRef.get()?.onSessionUpdated(session)
    }
}
