/*
 * Presents an in-app browser by turning page events from a collector into view updates and turning
 * user actions on the view into events sent through the publisher. Construction registers the
 * presenter as its own listener and resets the toolbar. Navigation and share clicks share one
 * in-flight flag, which only toolbar-update or share events clear. Closing the view drops the
 * view, listener and context, and a coroutine runs the publisher's final cleanup.
 */
package app.payload

import android.content.Context
import android.content.Intent
import app.api.BrowserView
import app.controller.tasks.SdkRegistry
import eventfilter.EventCollector
import eventfilter.EventListener
import app.events.ViewTarget
import js.JsEngine
import lifecycle.LifecycleHandler
import app.util.openUrlExternally
import com.hyprmx.android.sdk.overlay.HyprMXBrowserActivity
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import presentation.BrowserEventPublisher
import presentation.EventPublisher
import kotlin.coroutines.CoroutineContext

class BrowserPresenter(
    private var view: BrowserView?,
    private val placementName: String,
    hyprMXBrowserFlow: Flow<BrowserEvent>,
    private val baseAdId: String,
    jsEngine: JsEngine,
    private val coroutineScope: CoroutineScope,
    private val eventPublisher: EventPublisher,
    private val lifeCycleHandler: LifecycleHandler,
    private val filteredCollector: EventCollector<BrowserEvent>,
) : BrowserPresenterContract,
    CoroutineScope by coroutineScope,
    EventPublisher by eventPublisher,
    LifecycleHandler by lifeCycleHandler,
    EventCollector<BrowserEvent> by filteredCollector,
    EventListener<BrowserEvent> {
    /**
     * Each launch call in this class runs in the injected scope's context.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    // Blocks further navigation/share clicks until the page answers with a toolbar update or share event
    private var actionInFlight = false
    private var outsideAppListener: OutsideAppListener? = null
    private var context: Context? = null

    /**
     * Each branch reacts to one event kind; Done, ErrorResult and PresentationStateChange end the
     * session by closing the view and calling cleanup.
     */
    override fun onEvent(event: BrowserEvent) {
        when (event) {
            is BrowserEvent.Close -> {
                onCloseClicked()
            }
            BrowserEvent.Done -> {
                view?.close()
                cleanup()
            }
            is BrowserEvent.ErrorResult -> {
                view?.close()
                cleanup()
            }
            is BrowserEvent.OpenBrowserActivity -> {
                // With no context set, nothing is launched and the listener is not notified.
                context?.let {
                    val intent = Intent(it, HyprMXBrowserActivity::class.java).apply {
                        putExtra("placementName", placementName)
                        putExtra("baseAdId", baseAdId)
                        // A new-task flag is needed because the stored context need not be an
                        // Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    // The listener hears of the start only if startActivity returns; a failure is
                    // only logged.
                    try {
                        it.startActivity(intent)
                        outsideAppListener?.onBrowserActivityStarted()
                    } catch (e: Exception) {
                        HyprMXLog.d("Could not launch activity")
                    }
                } ?: Unit
            }
            is BrowserEvent.PresentationStateChange -> {
                val logMessage = """
          PresentationStateChange
            from: ${event.from}
            to: ${event.to}
            url: ${event.url}
        """
                HyprMXLog.d(logMessage)
                // The injected publisher must be a BrowserEventPublisher, or this cast throws.
                val openUrl = (eventPublisher as BrowserEventPublisher).getCurrentUrl()
                if (openUrl != null) {
                    SdkRegistry.controller?.applicationModule?.getPresentationState()?.handleUrl(openUrl, true)
                }
                SdkRegistry.controller?.applicationModule?.getPresentationState()?.onAdPresented(
                    baseAdId
                )
                // A null context makes the let yield null, which is not true, so the outside-app
                // listener is told only when openUrlExternally returned true.
                if (context?.let {
                        openUrlExternally(it, event.url)
                    } == true) {
                    outsideAppListener?.onOutsideAppPresented()
                }
                // This fires whenever a view is still attached, whether or not the external open
                // succeeded, and must run before the close and cleanup below clear the view and
                // listener.
                if (view != null) {
                    outsideAppListener?.onOutsideAppClosed()
                }
                view?.close()
                cleanup()
            }
            is BrowserEvent.HideLoading -> {
                view?.hideLoading()
            }
            is BrowserEvent.UrlLink -> {
                // These events are only logged as errors; the view is not changed.
                launch { HyprMXLog.e("Unknown JS Interface event received: ${event.url}") }
            }
            is BrowserEvent.CalendarData -> {
                view?.createCalendarEvent(event.data)
            }
            is BrowserEvent.ScriptCall -> {
                launch { HyprMXLog.e("Unknown JS Interface event received: ${event.name}") }
            }
            is BrowserEvent.PermissionRequest -> {
                view?.requestPermissions(event.permissions.toTypedArray(), event.requestCode)
            }
            is BrowserEvent.ToolbarUpdate -> {
                view?.setBackEnabled(event.backEnabled)
                view?.setForwardEnabled(event.forwardEnabled)
                view?.setTitleText(event.title)
                // Clearing the flag here and in Share reopens the guarded click handlers; if
                // neither event arrives, those clicks stay ignored.
                actionInFlight = false
            }
            is BrowserEvent.Share -> {
                view?.openShareSheet(event.url)
                actionInFlight = false
            }
        }
    }

    /**
     * Drops the view, listener and context so this presenter holds no Android objects after
     * closing. Pending collector state is cleared first, then a coroutine runs the
     * publisher's final cleanup.
     */
    override fun cleanup() {
        stopCollecting()
        launch { finalCleanup() }
        view = null
        outsideAppListener = null
        context = null
    }

    override fun attachView(view: ViewTarget?) {
        // A non-null view that is not a BrowserView makes this cast throw.
        this.view = view as BrowserView?
    }

    override fun onCloseClicked() {
        // The view closes without waiting for the dispatched result, and cleanup is not called on
        // this path.
        launch { dispatchEventAndAwait("onClose") }
        view?.close()
    }

    /**
     * Starts with back and forward disabled, an empty title and refresh enabled until the first
     * toolbar update.
     */
    override fun resetToolbar() {
        view?.setBackEnabled(false)
        view?.setForwardEnabled(false)
        view?.setTitleText("")
        view?.setRefreshEnabled(true)
    }

    override fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * Sends the permission outcome and its id to the page without waiting on the caller's thread.
     */
    fun onPermissionResponse(granted: Boolean, permissionId: Int) {
        HyprMXLog.d("onPermissionResponse - $permissionId")
        launch {
            eventPublisher.dispatchEventAndAwait("permissionResponse", mapOf("granted" to granted, "permissionId" to permissionId))
        }
    }

    override fun dispatchJsEvent(eventName: String, param: Map<String, Any?>?): Any? {
        return eventPublisher.dispatchJsEvent(eventName, param)
    }

    override fun notifyLifecycleEvent(eventName: String) {
        lifeCycleHandler.notifyLifecycleEvent(eventName)
    }

    override fun onShareSheetClicked() {
        // Example: after a back press sets the flag, a share tap is dropped until the page answers
        // with a ToolbarUpdate or Share event.
        if (actionInFlight) {
            return
        }
        actionInFlight = true
        launch { dispatchEventAndAwait("onSharePressed") }
    }

    override fun setOutsideAppListener(outsideAppListener: OutsideAppListener?) {
        this.outsideAppListener = outsideAppListener
    }

    override suspend fun dispatchEventAndAwait(publisherId: String, parameters: Map<String, Any?>?): Any? {
        return eventPublisher.dispatchEventAndAwait(publisherId, parameters)
    }

    override fun onBrowserReady() {
        launch {
            dispatchEventAndAwait("onBrowserReady")
        }
    }

    override fun onNavigateBackClicked() {
        if (actionInFlight) {
            return
        }
        actionInFlight = true
        launch { dispatchEventAndAwait("onNavigateBackPressed") }
    }

    /**
     * Uses the same cast as the presentation-state branch, with the same requirement on the
     * publisher.
     */
    override fun getCurrentUrl(): String? {
        return (eventPublisher as BrowserEventPublisher).getCurrentUrl()
    }

    override fun onNavigateForwardClicked() {
        if (actionInFlight) {
            return
        }
        actionInFlight = true
        launch { dispatchEventAndAwait("onNavigateForwardPressed") }
    }

    override fun startCollecting(eventListener: EventListener<BrowserEvent>, eventName: String?) {
        filteredCollector.startCollecting(eventListener, eventName)
    }

    override fun onBackPressed() {
        if (actionInFlight) {
            return
        }
        actionInFlight = true
        launch { dispatchEventAndAwait("onBackPressed") }
    }

    override fun stopCollecting() {
        filteredCollector.stopCollecting()
    }

    override suspend fun finalCleanup() {
        eventPublisher.finalCleanup()
    }

    init {
        // The init block follows the property declarations, so the flag, listener and context
        // already hold their initial values before this presenter registers as its own listener,
        // with the current URL as the event name.
        startCollecting(this, getCurrentUrl())
        resetToolbar()
    }
}
