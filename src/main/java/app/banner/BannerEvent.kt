package app.banner

import eventfilter.Event

/**
 * Events for one placement's banner views.
 */
sealed class BannerEvent(id: String) : Event(id) {
    /** The SDK was initialized again, so the old session is gone; meant for every listener. */
    object Reinitialized : BannerEvent("")
}
