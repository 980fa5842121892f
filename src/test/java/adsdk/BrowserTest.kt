/*
 * Robolectric tests for the browser presenter, the browser activity and controller cleanup, using
 * the core script from a local AdServer with a browser already opened for page. presenter() builds
 * a presenter through BrowserPresenterFactory and keeps firing hideLoading until the view hears
 * it, so later script events are not lost. A recording BrowserView and OutsideAppListener share
 * one call list that expect() checks in order. published() polls the events the script received
 * for offer_wall. The last test instead uses a HyprMXController's own engine and event bus.
 */
package adsdk

import adserver.AdServer
import app.banner.BannerEvent
import app.controller.tasks.HyprMXController
import app.events.AdEvent
import app.fullscreen.FullscreenEvent
import app.webview.WebViewEvent
import com.hyprmx.android.sdk.consent.ConsentStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import android.content.Intent
import android.os.Looper
import app.api.BrowserView
import app.payload.BrowserPresenter
import app.payload.BrowserPresenterFactory
import app.payload.OutsideAppListener
import com.hyprmx.android.sdk.overlay.HyprMXBrowserActivity
import js.JsEngineImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Script events name the url they are for; the presenter acts only on those for this page, and
     * share for another url is ignored.
     */
    private val page = "https://ads.test/offer"
    private val server = AdServer("""[{"id":9,"name":"offer_wall","type":"rewarded","inventory":1}]""")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jsEngine = JsEngineImpl().apply {
        evaluate(java.net.URL("${server.baseUrl}/core.js").readText())
        // Opening the browser in the script for this placement and url is what
        // presenter.getCurrentUrl() later reports.
        evaluate("HYPRBrowserController.open('offer_wall', '$page')")
    }
    /**
     * One list for both the view and the outside-app listener, so the order of calls across the
     * two is checked too.
     */
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val view = object : BrowserView {
        override fun close() { calls += "close" }
        override fun hideLoading() { calls += "loaded" }
        override fun createCalendarEvent(data: String) { calls += "calendar $data" }
        override fun requestPermissions(permissions: Array<String>, requestCode: Int) { calls += "permissions ${permissions.toList()} $requestCode" }
        override fun setBackEnabled(enabled: Boolean) { calls += "back $enabled" }
        override fun setForwardEnabled(enabled: Boolean) { calls += "forward $enabled" }
        override fun setRefreshEnabled(enabled: Boolean) { calls += "refresh $enabled" }
        override fun setTitleText(title: String) { calls += "title $title" }
        override fun openShareSheet(url: String) { calls += "share $url" }
    }
    private val listener = object : OutsideAppListener {
        override fun onBrowserActivityStarted() { calls += "activity started" }
        override fun onOutsideAppPresented() { calls += "outside presented" }
        override fun onOutsideAppClosed() { calls += "outside closed" }
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /** A presenter for [page]; returns once script events reach it. */
    private fun presenter(view: BrowserView?): BrowserPresenter {
        val presenter = BrowserPresenterFactory.create(view, "offer_wall", "base-1", jsEngine, scope)
        // Drops anything recorded before this presenter existed, such as calls from an earlier
        // presenter in the same test.
        calls.clear()
        val end = System.currentTimeMillis() + 3000
        // The presenter's subscription may not be active yet, so hideLoading is resent every 20
        // ms; the first "loaded" call proves events now get through.
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            jsEngine.evaluate("HYPRBrowserEventListener.hideLoading('$page')")
            Thread.sleep(20)
        }
        // Lets extra "loaded" calls from the last resends arrive before the list is cleared.
        Thread.sleep(50)
        calls.clear()
        return presenter
    }

    /**
     * Waits up to 3 s for the expected count, then 50 ms for extras, then compares the exact list
     * and clears it; with no arguments it asserts that nothing arrived.
     */
    private fun expect(vararg expected: String) {
        val end = System.currentTimeMillis() + 3000
        while (calls.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(50)
        assertEquals(expected.toList(), calls.toList())
        calls.clear()
    }

    /**
     * Polls for up to 3 s until at least count events exist and returns the latest list, whatever
     * its length. The count is a minimum: published(1) returns all seven events at once if they
     * are already there.
     */
    private fun published(count: Int): List<String> {
        val end = System.currentTimeMillis() + 3000
        var events = JSONArray()
        while (System.currentTimeMillis() < end) {
            events = JSONArray(jsEngine.evaluate("HYPREventController.events('offer_wall')") as String)
            if (events.length() >= count) break
            Thread.sleep(10)
        }
        return List(events.length()) { events.getString(it) }
    }

    @Test
    fun screenActionsReachTheScriptOneNavigationAtATime() {
        val presenter = presenter(view)
        // Each published(n) waits for the nth event, so the presenter's sends are checked one at a
        // time.
        presenter.onBrowserReady()
        published(1)
        presenter.onNavigateBackClicked()
        published(2)
        // Until the page answers with a toolbar update, further navigation and share taps are dropped
        presenter.onNavigateForwardClicked()
        presenter.onShareSheetClicked()
        presenter.onBackPressed()
        // The toolbar update sets back, forward and title in that order; the final event list
        // shows the forward, share and back taps made before it produced nothing.
        jsEngine.evaluate("HYPRBrowserEventListener.updateToolbar('$page', true, false, 'Offer')")
        expect("back true", "forward false", "title Offer")
        presenter.onNavigateForwardClicked()
        published(3)
        jsEngine.evaluate("HYPRBrowserEventListener.updateToolbar('$page', true, true, 'Offer 2')")
        expect("back true", "forward true", "title Offer 2")
        // Share follows the same gating: the tap is sent, and the sheet opens only when the script
        // answers with share for this page.
        presenter.onShareSheetClicked()
        published(4)
        jsEngine.evaluate("HYPRBrowserEventListener.share('$page', '$page')")
        expect("share $page")
        presenter.onBackPressed()
        published(5)
        // Grant and request code travel as one JSON payload, as in the final list below.
        presenter.onPermissionResponse(true, 7)
        published(6)
        // Closing both sends onClose to the script and calls close on the view.
        presenter.onCloseClicked()
        expect("close")
        // Each event reads as its name and payload; events without a payload show "null".
        assertEquals(listOf("onBrowserReady null", "onNavigateBackPressed null", "onNavigateForwardPressed null",
            "onSharePressed null", "onBackPressed null", """permissionResponse {"granted":true,"permissionId":7}""",
            "onClose null"), published(7))
    }

    @Test
    fun scriptEventsReachTheScreenForItsPageOnly() {
        val presenter = presenter(view)
        // Outside-app and activity events go to this listener, and the context is what intents are
        // started from, as nextStartedActivity on app shows.
        presenter.setOutsideAppListener(listener)
        val app = RuntimeEnvironment.getApplication()
        presenter.setContext(app)
        jsEngine.evaluate("HYPRBrowserEventListener.createCalendarEvent('$page', '{\"summary\":\"Sale\"}')")
        expect("calendar {\"summary\":\"Sale\"}")
        jsEngine.evaluate("HYPRBrowserEventListener.requestPermissions('$page', '[\"android.permission.CAMERA\"]', 3)")
        expect("permissions [android.permission.CAMERA] 3")
        // Neither urlLink nor scriptCall calls the view or listener, and share for another url is
        // ignored, so all three leave calls empty.
        jsEngine.evaluate("HYPRBrowserEventListener.urlLink('$page', 'https://x.test')")
        jsEngine.evaluate("HYPRBrowserEventListener.scriptCall('$page', 'install', '{}')")
        jsEngine.evaluate("HYPRBrowserEventListener.share('https://other.test', 'https://other.test')")
        expect()
        jsEngine.evaluate("HYPRBrowserEventListener.openBrowserActivity('$page')")
        expect("activity started")
        // The started intent targets HyprMXBrowserActivity and carries the presenter's base ad id.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HyprMXBrowserActivity::class.java.name, started.component?.className)
        assertEquals("base-1", started.getStringExtra("baseAdId"))
        // Moving to the outside state with a market url tells the listener the app was presented
        // and closed, then closes the view, and starts an ACTION_VIEW intent.
        jsEngine.evaluate("HYPRBrowserEventListener.presentationStateChange('$page', 'browser', 'outside', 'market://details?id=x')")
        expect("outside presented", "outside closed", "close")
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // After cleanup the presenter hears nothing more and the script is told it is gone
        jsEngine.evaluate("HYPRBrowserEventListener.hideLoading('$page')")
        expect()
        // published(1) returns the whole list, so this finds the destroyed event among all sent.
        assertTrue(published(1).contains("destroyed null"))
        // A url that does not parse opens nothing, and the browser still closes.
        presenter(view).apply { setOutsideAppListener(listener); setContext(app) }
        // The intent url cannot be parsed, so "outside presented" is missing while closed and
        // close still come.
        jsEngine.evaluate("HYPRBrowserEventListener.presentationStateChange('$page', 'browser', 'outside', 'intent:#Intent;x;end')")
        expect("outside closed", "close")
    }

    @Test
    fun browserActivityAttachesToThePresenterOfItsAd() {
        val presenter = presenter(view)
        // The activity finds its presenter by these extras; the presenter was made for offer_wall
        // and base-1.
        val intent = Intent(RuntimeEnvironment.getApplication(), HyprMXBrowserActivity::class.java)
            .putExtra("placementName", "offer_wall").putExtra("baseAdId", "base-1")
        // setup() runs the activity up to resumed, which reaches the script as an onResume
        // lifecycle event.
        val activity = Robolectric.buildActivity(HyprMXBrowserActivity::class.java, intent).setup().get()
        assertEquals(page, presenter.getCurrentUrl())
        assertTrue(published(1).contains("""onLifecycleEvent {"event":"onResume"}"""))
        // The close from the script finishes the activity through work posted on the main looper,
        // so the loop idles it until isFinishing turns true.
        jsEngine.evaluate("HYPRBrowserEventListener.onClose('$page')")
        val end = System.currentTimeMillis() + 3000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(activity.isFinishing)
        // Nothing is recorded: the close goes to the attached activity, not to the recording view.
        assertEquals(listOf<String>(), calls.toList())
        assertTrue(published(2).contains("onClose null"))
        // With no presenter for its base ad id, the activity finishes at once.
        val orphan = Robolectric.buildActivity(HyprMXBrowserActivity::class.java,
            Intent().putExtra("baseAdId", "no-such-ad")).setup().get()
        assertTrue(orphan.isFinishing)
    }

    @Test
    fun controllerCleanupTellsEveryPlacementsFourFlowsAndClosesTheEngine() {
        // The controller has its own engine and event bus, separate from the test's jsEngine.
        val controller = HyprMXController(RuntimeEnvironment.getApplication(), "d1", "u1", ConsentStatus.CONSENT_STATUS_UNKNOWN)
        runBlocking { controller.initializePlacements("""[{"id":1,"name":"level_end","type":"rewarded"}]""") }
        // The core script's storage object exists here and is undefined after cleanup, which shows
        // the engine was closed.
        assertEquals("object", controller.jsEngine.evaluate("typeof HYPRLocalStorage"))
        val bus = controller.eventBus
        val flows = listOf(bus.adEventFlow("level_end"), bus.fullscreenEventFlow("level_end"),
            bus.webViewEventFlow("level_end"), bus.bannerEventFlow("level_end"))
        val heard: MutableList<Any> = Collections.synchronizedList(mutableListOf())
        // Each collector takes only the first emission of its flow; they run in the test scope,
        // which tearDown cancels.
        flows.forEach { flow -> scope.launch { heard += flow.first() } }
        // Waits until all four flows have a collector, so cleanup's emissions are not sent before
        // anyone listens.
        while (flows.any { it.subscriptionCount.value == 0 }) Thread.sleep(5)
        runBlocking { controller.cleanup() }
        val end = System.currentTimeMillis() + 3000
        while (heard.size < 4 && System.currentTimeMillis() < end) Thread.sleep(10)
        // Compared as a set because the four collectors finish in no fixed order.
        assertEquals(setOf(AdEvent.Reinitialized, FullscreenEvent.Reinitialized, WebViewEvent.Reinitialized,
            BannerEvent.Reinitialized), heard.toSet())
        assertEquals("undefined", controller.jsEngine.evaluate("typeof HYPRLocalStorage"))
    }
}
