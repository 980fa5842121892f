/*
 * Defines the closed set of ad event types. Each one is a subclass of Event, built with its ad id
 * as the event id. Subclasses that carry fields override equals, hashCode and toString by hand, so
 * two events are equal only when they have the same type and the same field values. Two field-less
 * singleton objects stand beside them. The factory classes in this package create several of these
 * events through plain function objects.
 */
package app.events

import eventfilter.Event

/**
 * Because the class is sealed, every subclass must be declared here. Any `when` over AdEvent that
 * has no else branch stops compiling once a subclass is added, until it handles the new case.
 */
sealed class AdEvent(id: String) : Event(id) {

    class AppJsEvent(val adId: String,
                     val method: String,
                     val args: String): AdEvent(adId) {

        /**
         * Equal only to another AppJsEvent whose adId, method and args all match. The identity
         * test returns early when an event is compared with itself.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is AppJsEvent) {
                return adId == other.adId && method == other.method && args == other.args
            }

            return false
        }

        override fun hashCode(): Int {
            // Combines the three string hashes with the multiplier 31. For the strings "a", "b"
            // and "c", whose hashes are 97, 98 and 99, the result is (97*31+98)*31+99 = 96354.
            return (adId.hashCode() * 31 + method.hashCode()) * 31 + args.hashCode()
        }

        override fun toString(): String {
            // The printed label is AppJSEvent with a capital S, not the class name, so log
            // searches must use that spelling.
            return "AppJSEvent(id=$adId, method=$method, args=$args)"
        }
    }

    class StorePictureEvent(val adId: String, val url: String) : AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is StorePictureEvent) {
                // The `is` check makes an event of another subclass unequal even when its strings
                // match.
                return adId == other.adId && url == other.url
            }

            return false
        }

        override fun hashCode(): Int {
            // ShowNativeBrowserEvent and OpenExternalEvent use the same formula, so events of
            // these three types built from the same strings share a hash, while equals still tells
            // them apart by type.
            return adId.hashCode() * 31 + url.hashCode()
        }

        override fun toString(): String {
            return "StorePictureEvent(id=$adId, url=$url)"
        }
    }

    /**
     * Holds two ids. Only adId reaches the Event base; baseAdId takes part in equality, hashing
     * and the printed text.
     */
    class ShowBrowserEvent(val adId: String, val baseAdId: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is ShowBrowserEvent) {
                return adId == other.adId && baseAdId == other.baseAdId
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + baseAdId.hashCode()
        }

        override fun toString(): String {
            // The printed label differs from the class name.
            return "ShowHyprMXBrowser(id=$adId, baseAdId=$baseAdId)"
        }
    }

    class ShowNativeBrowserEvent(val adId: String, val url: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is ShowNativeBrowserEvent) {
                return adId == other.adId && url == other.url
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + url.hashCode()
        }

        override fun toString(): String {
            return "ShowNativeBrowser(id=$adId, url=$url)"
        }
    }

    class ShowCalendarEvent(val adId: String, val data: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is ShowCalendarEvent) {
                return adId == other.adId && data == other.data
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + data.hashCode()
        }

        override fun toString(): String {
            return "ShowCalendarEvent(id=$adId, data=$data)"
        }
    }

    class OpenExternalEvent(val adId: String, val url: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is OpenExternalEvent) {
                return adId == other.adId && url == other.url
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + url.hashCode()
        }

        override fun toString(): String {
            // Logs show OpenOutsideApplication rather than the class name.
            return "OpenOutsideApplication(id=$adId, url=$url)"
        }
    }

    /**
     * A single shared instance with no fields, so it has nothing to override. Reinitialized below
     * is built the same way.
     */
    object EmptyEvent : AdEvent("")

    /** The SDK was initialized again, so the old session's ads are gone; meant for every listener. */
    object Reinitialized : AdEvent("")

    class DisplayErrorEvent(val adId: String,
                            val message: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is DisplayErrorEvent) {
                return adId == other.adId && message == other.message
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + message.hashCode()
        }

        override fun toString(): String {
            return "DisplayErrorEvent(id=$adId, message=$message)"
        }
    }

    class LoadAdFailureEvent(val adId: String, val error: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is LoadAdFailureEvent) {
                return adId == other.adId && error == other.error
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode() * 31 + error.hashCode()
        }

        override fun toString(): String {
            return "LoadAdFailure(id=$adId, error=$error)"
        }
    }

    class LoadAdSuccessEvent(val adId: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is LoadAdSuccessEvent) {
                return adId == other.adId
            }

            return false
        }

        override fun hashCode(): Int {
            // With a single field the hash is just the ad id's hash. LoadAdSuccessEvent,
            // AdClickedEvent and BrowserClosedEvent for the same ad therefore share a hash, yet
            // equals never matches across these types.
            return adId.hashCode()
        }

        override fun toString(): String {
            return "LoadAdSuccess(id=$adId)"
        }
    }

    class AdClickedEvent(val adId: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is AdClickedEvent) {
                return adId == other.adId
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode()
        }

        override fun toString(): String {
            return "AdClicked(id=$adId)"
        }
    }

    class BrowserClosedEvent(val adId: String): AdEvent(adId) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other is BrowserClosedEvent) {
                return adId == other.adId
            }

            return false
        }

        override fun hashCode(): Int {
            return adId.hashCode()
        }

        override fun toString(): String {
            // The printed label differs from the class name.
            return "HyprMXBrowserClosed(id=$adId)"
        }
    }
    
}
