/*
 * Connects a banner view to an event publisher in both directions. View callbacks for container
 * size, visibility, parent changes and load requests become named events, each sent in a coroutine
 * launched on the shared scope. Events collected for the placement come back through onEvent and
 * drive the view. Delegation lets the class act as its own scope, publisher, lifecycle handler and
 * collector. Collection starts at construction and keeps running until cleanup stops it and drops
 * the view.
 */
package app.events

import android.view.View
import eventfilter.EventCollector
import eventfilter.EventListener
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.utility.HyprMXLog
import js.JsEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import lifecycle.LifecycleHandler
import presentation.EventPublisher

class BannerPresenter(
    private var view: BannerView?,
    private val placementName: String,
    bannerFlow: MutableSharedFlow<AdEvent>,
    jsEngine: JsEngine,
    private val coroutineScope: CoroutineScope,
    private val eventPublisher: EventPublisher,
    private val lifecycleEventAdapter: LifecycleHandler,
    private val filteredCollector: EventCollector<AdEvent>
) : CoroutineScope by coroutineScope,
    BannerListener,
    EventPublisher by eventPublisher,
    LifecycleHandler by lifecycleEventAdapter,
    EventCollector<AdEvent> by filteredCollector,
    EventListener<AdEvent> {
    init {
        // Listen for the events published for this presenter's placement
        filteredCollector.startCollecting(this, eventPublisher.getPlacementName())
    }

    /**
     * Suspends until the publisher's own final cleanup returns; cleanup below is the
     * non-suspending path that only launches it.
     */
    override suspend fun finalCleanup() {
        eventPublisher.finalCleanup()
    }

    /**
     * Stops the collector first, then starts the publisher cleanup without waiting for it, then
     * drops the view.
     */
    override fun cleanup() {
        filteredCollector.stopCollecting()

        launch {
            eventPublisher.finalCleanup()
        }

        // With the view null, every view?. call in onEvent does nothing, so late events have no
        // effect.
        view = null
    }

    /**
     * The binding argument is ignored, and the collector keeps running; only the view reference is
     * released.
     */
    override fun unbind(eventBinding: EventBinding?) {
        view = null
    }

    override fun onContainerSizeChanged(width: Float, height: Float) {
        // Launching keeps the caller from waiting on the await; a 320 by 50 container sends width
        // 320.0 and height 50.0.
        launch {
            eventPublisher.dispatchEventAndAwait(
                "containerSizeChange",
                mapOf("width" to width, "height" to height))
        }
    }

    override fun visibilityChanged(visibility: Int) {
        launch {
            // INVISIBLE and GONE both report visible as false.
            val visible: Boolean = visibility == View.VISIBLE
            eventPublisher.dispatchEventAndAwait("containerVisibleChange", mapOf("visible" to visible))
        }
    }

    override fun onParentViewChanged(added: Boolean) {
        launch {
            // This goes through the delegated publisher, which is the same eventPublisher object.
            dispatchEventAndAwait("onParentViewChangeEvent", mapOf("parentView" to added))
        }
    }

    override fun loadAd(definedSize: HyprMXBannerSize, width: Float, height: Float) {
        launch {
            // Sends the predefined size as a map next to the measured size of the container.
            eventPublisher.dispatchEventAndAwait(
                "loadAd",
                mapOf(
                    "definedSize" to definedSize.toMap(),
                    "actualSize" to mapOf("width" to width, "height" to height)
                )
            )
        }
    }

    override fun onEvent(t: AdEvent) {
        when (t) {
            is AdEvent.LoadAdFailureEvent -> {
                // Every load failure event reaches the view as NO_FILL.
                view?.loadAdFailure(HyprMXErrors.NO_FILL)
            }
            is AdEvent.LoadAdSuccessEvent -> {
                view?.loadAdSuccess()
            }
            is AdEvent.ShowBrowserEvent -> {
                // Events caused by a click report the click to the view before acting on it.
                view?.onAdClicked()
                view?.showHyprMXBrowser(placementName, t.baseAdId)
            }
            is AdEvent.ShowNativeBrowserEvent -> {
                view?.onAdClicked()
                view?.showPlatformBrowser(t.url)
                launch {
                    // Runs after the platform browser has been opened, telling the publisher to
                    // drop the pending browser request.
                    dispatchEventAndAwait("clearBrowserRequest")
                }
            }
            is AdEvent.OpenExternalEvent -> {
                view?.onAdClicked()
                view?.openOutsideApplication(t.url)
            }
            is AdEvent.ShowCalendarEvent -> {
                view?.onAdClicked()
                view?.createCalendarEvent(t.data)
            }
            is AdEvent.StorePictureEvent -> {
                view?.onAdClicked()
                launch {
                    // The view is read when the coroutine runs, so if cleanup has run in between,
                    // no photo is saved.
                    view?.savePhoto(t.url)
                }
            }
            is AdEvent.AdClickedEvent -> {
                view?.onAdClicked()
            }
            is AdEvent.BrowserClosedEvent -> {
                view?.hyprMXBrowserClosed()
            }
            is AdEvent.AppJsEvent -> {
                launch {
                    HyprMXLog.e("Unknown JS Interface event received: " + t.method)
                }
            }
            is AdEvent.DisplayErrorEvent -> {
                HyprMXLog.e("There was an error displaying the ad: " + t.message)
                // A render error is reported as a failed load, and then the web view is reloaded.
                view?.loadAdFailure(HyprMXErrors.AD_FAILED_TO_RENDER)
                view?.reloadWebView()
            }
            AdEvent.EmptyEvent -> {
                view?.removePresenter()
                view?.reloadWebView()

                // Runs after the view calls, because cleanup clears the view.
                cleanup()
            }
            // The old session is gone: the view drops this presenter, which stops listening.
            AdEvent.Reinitialized -> {
                view?.removePresenter()
                cleanup()
            }
        }
    }
}
