/*
 * Events sent to the browser screen, each tagged with the id of the browser it is for. The base
 * constructor's id is not a property, so each subclass that needs it declares its own id.
 */
package app.payload

import eventfilter.Event

/**
 * Events the core script sends to the SDK's browser screen; each carries the id of the browser it
 * is for.
 */
sealed class BrowserEvent(id: String) : Event(id) {
    class Close(val id: String) : BrowserEvent(id)
    /**
     * Done is a single object with an empty id, so it is not tied to any one browser.
     */
    object Done : BrowserEvent("")
    class ErrorResult(val id: String, val message: String) : BrowserEvent(id)
    class OpenBrowserActivity(val id: String) : BrowserEvent(id)
    class PresentationStateChange(val id: String, val from: String, val to: String, val url: String) : BrowserEvent(id)
    class HideLoading(val id: String) : BrowserEvent(id)
    class UrlLink(val id: String, val url: String) : BrowserEvent(id)
    class CalendarData(val id: String, val data: String) : BrowserEvent(id)
    class ScriptCall(val id: String, val name: String, val args: String) : BrowserEvent(id)
    /**
     * The permission list and request code come straight from
     * BrowserEventProducer.requestPermissions.
     */
    class PermissionRequest(val id: String, val permissions: List<String>, val requestCode: Int) : BrowserEvent(id)
    class ToolbarUpdate(val id: String, val backEnabled: Boolean, val forwardEnabled: Boolean, val title: String) : BrowserEvent(id)
    class Share(val id: String, val url: String) : BrowserEvent(id)
}
