package app.payload

import app.api.BrowserView
import eventfilter.FilterEventCollector
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import lifecycle.LifecycleEventAdapter
import presentation.JsBrowserEventPublisher
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds browser presenters over the JS engine. One [BrowserEventProducer] per engine feeds all of
 * them, and each presenter filters the events by its page. Presenters are kept by base ad id, so
 * the browser activity an ad starts can attach to the presenter that started it.
 */
object BrowserPresenterFactory {
    /**
     * Weak keys let an engine that is no longer referenced be collected along with its flow.
     */
    private val flows = WeakHashMap<JsEngine, MutableSharedFlow<BrowserEvent>>()
    private val presenters = ConcurrentHashMap<String, BrowserPresenter>()

    /**
     * WeakHashMap is not thread-safe, and getOrPut must not build two producers for one engine.
     */
    @Synchronized
    fun create(
        view: BrowserView?,
        placementName: String,
        baseAdId: String,
        jsEngine: JsEngine,
        scope: CoroutineScope
    ): BrowserPresenter {
        // The flow has no replay, so events emitted while no presenter collects are lost.
        val flow = flows.getOrPut(jsEngine) {
            MutableSharedFlow<BrowserEvent>().also { BrowserEventProducer(jsEngine, it, scope) }
        }
        val publisher = JsBrowserEventPublisher(jsEngine, placementName)
        // A second create for the same baseAdId replaces the presenter stored before it.
        return BrowserPresenter(
            view, placementName, flow, baseAdId, jsEngine, scope, publisher,
            LifecycleEventAdapter(publisher, scope), FilterEventCollector(flow, scope)
        ).also { presenters[baseAdId] = it }
    }

    fun presenterFor(baseAdId: String): BrowserPresenter? = presenters[baseAdId]

    fun remove(baseAdId: String) {
        presenters.remove(baseAdId)
    }
}
