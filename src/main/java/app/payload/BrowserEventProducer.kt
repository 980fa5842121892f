/*
 * Registers itself with the JS engine under HYPRBrowserEventListener. Each call from the core
 * script becomes a BrowserEvent, built directly or by a factory, and is emitted on the flow that
 * BrowserPresenterFactory shares between all presenters of one engine.
 */
package app.payload

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Turns the core script's browser events (sent to `HYPRBrowserEventListener`, each with the id of
 * the browser it is for) into [BrowserEvent]s on [flow], through the event factories.
 */
class BrowserEventProducer(
    jsEngine: JsEngine,
    private val flow: MutableSharedFlow<BrowserEvent>,
    private val scope: CoroutineScope
) {
    init {
        // Registration happens in init, so the script can call the producer as soon as
        // BrowserPresenterFactory builds it.
        jsEngine.addInterface(this, "HYPRBrowserEventListener")
    }

    private fun send(event: BrowserEvent) {
        // The flow made by BrowserPresenterFactory has no buffer. emit therefore suspends until
        // every collector has taken the event, and the event is dropped if no one is collecting.
        // Launching keeps the script's thread from waiting.
        scope.launch { flow.emit(event) }
    }

    @RetainMethodSignature
    fun onClose(id: String) = send(BrowserEvent.Close(id))

    /**
     * This is the only call without an id; it sends the shared Done object.
     */
    @RetainMethodSignature
    fun onDone() = send(BrowserEvent.Done)

    @RetainMethodSignature
    fun onError(id: String, message: String) = send(ErrorResultFactory(id, message))

    @RetainMethodSignature
    fun openBrowserActivity(id: String) = send(BrowserEvent.OpenBrowserActivity(id))

    @RetainMethodSignature
    fun presentationStateChange(id: String, from: String, to: String, url: String) =
        send(BrowserEvent.PresentationStateChange(id, from, to, url))

    @RetainMethodSignature
    fun hideLoading(id: String) = send(HideLoadingFactory(id))

    @RetainMethodSignature
    fun urlLink(id: String, url: String) = send(UrlLinkFactory(id, url))

    @RetainMethodSignature
    fun createCalendarEvent(id: String, data: String) = send(CalendarDataFactory(id, data))

    @RetainMethodSignature
    fun scriptCall(id: String, name: String, args: String) = send(ScriptCallFactory(id, name, args))

    @RetainMethodSignature
    fun requestPermissions(id: String, permissions: String, requestCode: Int) {
        // The JSONArray constructor throws JSONException on the calling thread if the string is
        // not a JSON array. For example, ["a","b"] becomes a list of two names.
        val array = JSONArray(permissions)
        send(PermissionRequestFactory(id, List(array.length()) { array.getString(it) }, requestCode))
    }

    @RetainMethodSignature
    fun updateToolbar(id: String, backEnabled: Boolean, forwardEnabled: Boolean, title: String) =
        send(BrowserEvent.ToolbarUpdate(id, backEnabled, forwardEnabled, title))

    @RetainMethodSignature
    fun share(id: String, url: String) = send(BrowserEvent.Share(id, url))
}
