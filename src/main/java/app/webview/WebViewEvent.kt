package app.webview

import eventfilter.Event

/**
 * Events for one placement's ad web views.
 */
sealed class WebViewEvent(id: String) : Event(id) {
    /** The SDK was initialized again, so the old session is gone; meant for every listener. */
    object Reinitialized : WebViewEvent("")
}
