/*
 * Keeps one shared flow per placement name for each of four event kinds: ad, fullscreen, web view
 * and banner. Each flow is created on first request and then reused, so every caller asking for
 * the same placement and kind gets the same flow. Ad events from the script go through an
 * AdEventProducer into a private flow. A coroutine in the given scope reads that flow and passes
 * each event to the matching placement's ad flow, or to every existing ad flow when the event's
 * type is empty.
 */
package events

import app.banner.BannerEvent
import app.events.AdEvent
import app.events.AdEventProducer
import app.fullscreen.FullscreenEvent
import app.webview.WebViewEvent
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The event flows of each placement, by placement name.
 */
interface EventBus {
    fun adEventFlow(placementName: String): MutableSharedFlow<AdEvent>
    fun fullscreenEventFlow(placementName: String): MutableSharedFlow<FullscreenEvent>
    fun webViewEventFlow(placementName: String): MutableSharedFlow<WebViewEvent>
    fun bannerEventFlow(placementName: String): MutableSharedFlow<BannerEvent>
}

class EventBusImpl(private val jsEngine: JsEngine, private val scope: CoroutineScope) : EventBus {
    /**
     * The maps are concurrent because the forwarding coroutine and outside callers can both call
     * getOrPut at once. On a concurrent map, getOrPut never replaces a stored value, though its
     * lambda may run and be discarded under a race.
     */
    private val adFlows = ConcurrentHashMap<String, MutableSharedFlow<AdEvent>>()
    private val fullscreenFlows = ConcurrentHashMap<String, MutableSharedFlow<FullscreenEvent>>()
    private val webViewFlows = ConcurrentHashMap<String, MutableSharedFlow<WebViewEvent>>()
    private val bannerFlows = ConcurrentHashMap<String, MutableSharedFlow<BannerEvent>>()

    init {
        // The script's ad events reach the flow of the placement they name; one that names none
        // (the empty event) reaches every placement's flow.
        val scriptEvents = MutableSharedFlow<AdEvent>()
        AdEventProducer(jsEngine, scriptEvents, scope)
        scope.launch {
            scriptEvents.collect { event ->
                if (event.type.isEmpty()) adFlows.values.forEach { it.emit(event) } else adEventFlow(event.type).emit(event)
            }
        }
    }

    override fun adEventFlow(placementName: String) = adFlows.getOrPut(placementName) { MutableSharedFlow() }

    override fun fullscreenEventFlow(placementName: String) =
        fullscreenFlows.getOrPut(placementName) { MutableSharedFlow() }

    override fun webViewEventFlow(placementName: String) = webViewFlows.getOrPut(placementName) { MutableSharedFlow() }

    override fun bannerEventFlow(placementName: String) = bannerFlows.getOrPut(placementName) { MutableSharedFlow() }
}
