package app.webview

import android.content.Context
import android.webkit.WebSettings

/**
 * Whether the device has a usable system web view.
 */
interface WebViewAvailability {
    fun isAvailable(context: Context): Boolean
}

object WebViewAvailabilityProvider {
    fun get(): WebViewAvailability = object : WebViewAvailability {
        override fun isAvailable(context: Context): Boolean = try {
            // A successful call shows the web view package loads. A null agent also counts as
            // unavailable.
            WebSettings.getDefaultUserAgent(context) != null
        } catch (e: Exception) {
            // A missing or disabled web view package throws here.
            false
        }
    }
}
