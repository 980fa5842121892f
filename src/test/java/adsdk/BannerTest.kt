/*
 * Robolectric tests that drive a banner presenter against a core script, which a local AdServer
 * serves and a JsEngineImpl evaluates. presenter() wires one shared flow to an AdEventProducer,
 * the presenter and a FilterEventCollector, then waits for a subscriber before returning. Script
 * calls reach a recording BannerView, and expect() checks them in order. What the presenter sends
 * back to the script is read from HYPREventController.events as a JSON array. Work runs on
 * Default-dispatcher coroutines, so every check polls with a timeout, and tearDown cancels the
 * scope and closes the server.
 */
package adsdk

import adserver.AdServer
import app.events.AdEvent
import app.events.AdEventProducer
import app.events.BannerPresenter
import app.events.BannerView
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.core.HyprMXErrors
import eventfilter.FilterEventCollector
import js.JsEngineImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import lifecycle.LifecycleEventAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import presentation.JsEventPublisher
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * The placement has an inventory of 1, which the first test uses up: its second loadAd is
     * expected to answer NO_FILL.
     */
    private val server = AdServer("""[{"id":5,"name":"banner_top","type":"banner","inventory":1}]""")
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; on the Default
     * dispatcher, view callbacks come from worker threads, not from the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh engine with core.js
     * loaded from its own server.
     */
    private val jsEngine = JsEngineImpl().apply {
        evaluate(java.net.URL("${server.baseUrl}/core.js").readText())
    }
    /**
     * Synchronized because the view callbacks below append from coroutine threads while the test
     * thread reads and clears.
     */
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Each callback records one string, and the tests' expected lists are written in that form,
     * e.g. "browser base-7".
     */
    private val view = object : BannerView {
        override fun loadAdSuccess() { calls += "loaded" }
        override fun loadAdFailure(error: HyprMXErrors) { calls += "failed $error" }
        override fun onAdClicked() { calls += "clicked" }
        override fun showHyprMXBrowser(placementName: String, baseAdId: String) { calls += "browser $baseAdId" }
        override fun showPlatformBrowser(url: String) { calls += "platform $url" }
        override fun openOutsideApplication(url: String) { calls += "outside $url" }
        override fun createCalendarEvent(data: String) { calls += "calendar $data" }
        override suspend fun savePhoto(url: String) { calls += "photo $url" }
        override fun hyprMXBrowserClosed() { calls += "browser closed" }
        override fun reloadWebView() { calls += "reload" }
        override fun removePresenter() { calls += "removed" }
    }

    @After
    fun tearDown() {
        // Cancelling the scope stops the presenter's collectors before the server they were built
        // against goes away.
        scope.cancel()
        server.close()
    }

    private fun presenter(): BannerPresenter {
        // A MutableSharedFlow built with no arguments has no replay, so anything emitted before a
        // collector subscribes is lost.
        val flow = MutableSharedFlow<AdEvent>()
        // The producer is not kept; the tests rely on it to turn script events into emissions on
        // flow, which the presenter and filter collector read.
        AdEventProducer(jsEngine, flow, scope)
        val presenter = BannerPresenter(view, "banner_top", flow, jsEngine, scope,
            JsEventPublisher(jsEngine, "banner_top"), LifecycleEventAdapter(JsEventPublisher(jsEngine, "banner_top"), scope), FilterEventCollector(flow, scope))
        // Without this wait, a script event fired right after presenter() could be emitted with no
        // subscriber and silently dropped.
        while (flow.subscriptionCount.value == 0) Thread.sleep(5)
        return presenter
    }

    /**
     * Waits up to 3 s for at least as many calls as expected, then 50 ms more so that unexpected
     * extra calls also show up, then compares the exact list and clears it. With no arguments the
     * wait is skipped, so it asserts that nothing arrived within 50 ms.
     */
    private fun expect(vararg expected: String) {
        val end = System.currentTimeMillis() + 3000
        while (calls.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(50)
        assertEquals(expected.toList(), calls.toList())
        calls.clear()
    }

    private fun published() = jsEngine.evaluate("HYPREventController.events('banner_top')")

    /**
     * Only waits, for at most 3 s, and never asserts; a short list shows up later as a failing
     * index read or comparison.
     */
    private fun awaitPublished(count: Int) {
        val end = System.currentTimeMillis() + 3000
        while (org.json.JSONArray(published() as String).length() < count && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun loadAdAndContainerChangesReachTheScript() {
        val presenter = presenter()
        presenter.loadAd(HyprMXBannerSize.HyprMXAdSizeBanner, 320f, 50f)
        expect("loaded")
        presenter.loadAd(HyprMXBannerSize.HyprMXAdSizeBanner, 320f, 50f)
        expect("failed NO_FILL")
        presenter.onContainerSizeChanged(300f, 60f)
        // Three events: the two loadAd calls at indexes 0 and 1, then the size change at 2.
        awaitPublished(3)
        presenter.visibilityChanged(android.view.View.INVISIBLE)
        awaitPublished(4)
        presenter.onParentViewChanged(true)
        awaitPublished(5)
        val events = org.json.JSONArray(published() as String)
        // The sizes passed as 320f and 50f reach the script as whole numbers.
        assertEquals("""loadAd {"definedSize":{"width":320,"height":50},"actualSize":{"width":320,"height":50}}""", events.getString(0))
        assertEquals("""containerSizeChange {"width":300,"height":60}""", events.getString(2))
        assertEquals("""containerVisibleChange {"visible":false}""", events.getString(3))
        assertEquals("""onParentViewChangeEvent {"parentView":true}""", events.getString(4))
    }

    @Test
    fun scriptEventsReachTheViewForItsPlacementOnly() {
        presenter()
        jsEngine.evaluate("HYPRAdEventListener.showBrowser('banner_top', 'base-7')")
        expect("clicked", "browser base-7")
        jsEngine.evaluate("HYPRAdEventListener.showNativeBrowser('banner_top', 'https://a.test')")
        expect("clicked", "platform https://a.test")
        jsEngine.evaluate("HYPRAdEventListener.openOutsideApplication('banner_top', 'market://x')")
        expect("clicked", "outside market://x")
        jsEngine.evaluate("HYPRAdEventListener.createCalendarEvent('banner_top', '{}')")
        expect("clicked", "calendar {}")
        jsEngine.evaluate("HYPRAdEventListener.storePicture('banner_top', 'https://a.test/p.png')")
        expect("clicked", "photo https://a.test/p.png")
        // An event for another placement must not reach this view; the next expect shows no
        // "clicked" from it.
        jsEngine.evaluate("HYPRAdEventListener.onAdClicked('other_banner')")
        jsEngine.evaluate("HYPRAdEventListener.displayError('banner_top', 'bad creative')")
        // A display error reports AD_FAILED_TO_RENDER and then asks for a reload, in that order.
        expect("failed AD_FAILED_TO_RENDER", "reload")
        jsEngine.evaluate("HYPRAdEventListener.onBrowserClosed('banner_top')")
        expect("browser closed")
        // Closing the browser also tells the script to clear its browser request.
        assertEquals(true, (published() as String).contains("clearBrowserRequest"))
    }

    @Test
    fun emptyEventRemovesAndReloadsThenStops() {
        presenter()
        // Called without a placement name; the view is told to remove the presenter and reload.
        jsEngine.evaluate("HYPRAdEventListener.removeAd()")
        expect("removed", "reload")
        jsEngine.evaluate("HYPRAdEventListener.onAdClicked('banner_top')")
        // After removal the presenter stops listening, so even a click for its own placement
        // yields no call.
        expect()
        assertEquals(true, (published() as String).contains("destroyed"))
    }
}
