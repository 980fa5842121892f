package com.hyprmx.android.sdk.utility

/**
 * SDK settings. The ad server's base URL comes from the system property `hyprmx.baseUrl`, so a run
 * points it at a server on this machine.
 */
object HyprMXProperties {
    /**
     * The property is read on each access, so a value set later takes effect. When it is unset,
     * the local address is used.
     */
    val baseUrl: String
        get() = System.getProperty("hyprmx.baseUrl", "http://127.0.0.1:8080")
}
