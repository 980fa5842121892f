package app.session

import android.os.Bundle
import ignite.IgniteCallback

/**
 * Sends the client id and secret to the service (initialize); [callback] hears the session or
 * the error.
 */
class AuthenticateAction(
    private val connector: SessionConnector,
    private val clientSecret: String,
    private val callback: IgniteCallback?,
) : () -> Unit {
    override fun invoke() {
        val arguments = Bundle().apply {
            putString("clientId", connector.clientId)
            putString("clientSecret", clientSecret)
        }
        // With a null config nothing is sent and the callback never hears back. The second Bundle
        // is sent empty.
        connector.config?.initialize(arguments, Bundle(), callback)
    }
}
