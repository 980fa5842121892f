/*
 * Registers itself with the JS engine under HYPRAdEventListener. Each call from the core script
 * turns into an AdEvent, built directly or by an event factory, and is emitted on the shared flow
 * from a coroutine in the given scope.
 */
package app.events

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Turns the core script's ad events (sent to `HYPRAdEventListener`, each with the placement
 * name as id) into [AdEvent]s on [flow], through the event factories.
 */
class AdEventProducer(
    jsEngine: JsEngine,
    private val flow: MutableSharedFlow<AdEvent>,
    private val scope: CoroutineScope
) {
    init {
        // Registration happens in init, so the script can reach the producer as soon as it is
        // built. The name must match the one the script calls.
        jsEngine.addInterface(this, "HYPRAdEventListener")
    }

    /**
     * Each event is emitted in its own coroutine, so the calling thread never waits while emit is
     * suspended; the event reaches collectors whenever the scope's dispatcher runs it.
     */
    private fun send(event: AdEvent) {
        scope.launch { flow.emit(event) }
    }

    @RetainMethodSignature
    fun onLoadAdSuccess(id: String) = send(AdEvent.LoadAdSuccessEvent(id))

    @RetainMethodSignature
    fun onLoadAdFailure(id: String, error: String) = send(AdEvent.LoadAdFailureEvent(id, error))

    @RetainMethodSignature
    fun onAdClicked(id: String) = send(AdEvent.AdClickedEvent(id))

    /**
     * Both the placement id and the base ad id go to the factory, so the browser can be matched to
     * the ad that opened it.
     */
    @RetainMethodSignature
    fun showBrowser(id: String, baseAdId: String) = send(BrowserEventFactory.instance(id, baseAdId))

    @RetainMethodSignature
    fun showNativeBrowser(id: String, url: String) = send(NativeBrowserEventFactory.instance(id, url))

    @RetainMethodSignature
    fun openOutsideApplication(id: String, url: String) = send(OpenExternalEventFactory.instance(id, url))

    @RetainMethodSignature
    fun createCalendarEvent(id: String, data: String) = send(CalendarEventFactory.instance(id, data))

    /**
     * The url is passed on unchanged; nothing here checks it.
     */
    @RetainMethodSignature
    fun storePicture(id: String, url: String) = send(PictureEventFactory.instance(id, url))

    @RetainMethodSignature
    fun onBrowserClosed(id: String) = send(AdEvent.BrowserClosedEvent(id))

    @RetainMethodSignature
    fun displayError(id: String, message: String) = send(ErrorEventFactory.instance(id, message))

    /**
     * method and args stay raw strings; any parsing is left to whoever handles the event.
     */
    @RetainMethodSignature
    fun appJsEvent(id: String, method: String, args: String) = send(JsEventFactory.instance(id, method, args))

    /**
     * Unlike every other event here, EmptyEvent carries no placement id.
     */
    @RetainMethodSignature
    fun removeAd() = send(AdEvent.EmptyEvent)
}
