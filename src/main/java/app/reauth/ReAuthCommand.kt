package app.reauth

import app.request.RequestAdapter
import app.session.InstallSettings
import ignite.IgniteServiceApi

/**
 * Renews the client's session on request; [done] hears null, or the service's error JSON.
 */
class ReAuthCommand(val api: IgniteServiceApi, private val adapter: RequestAdapter, private val settings: InstallSettings) {
    fun reAuthenticate(done: (String?) -> Unit) {
        // The log line is written first, so the attempt shows in the trace even if reAuthenticate
        // throws.
        adapter.debug("[Ignite Svc Cxn API] re-authenticating")
        settings.reAuthenticate(done)
    }
}
