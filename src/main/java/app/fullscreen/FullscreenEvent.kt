package app.fullscreen

import eventfilter.Event

/**
 * Events for one placement's full-screen ad views.
 */
sealed class FullscreenEvent(id: String) : Event(id) {
    /** The SDK was initialized again, so the old session is gone; meant for every listener. */
    object Reinitialized : FullscreenEvent("")
}
