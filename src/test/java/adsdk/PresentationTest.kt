/*
 * Drives the presentation controller against a local AdServer that serves six placements. setUp
 * evaluates the core script in the module's JS engine, builds the placements from the same JSON
 * and wires a PresentationController over the module's parts. Each test shows a placement, then
 * checks three things: which activity Robolectric records as started, what the rewarded listener
 * writes to `events`, and what the script's presentation log holds. waitFor idles the main looper
 * while polling with a three-second cap, so posted work runs.
 */
package adsdk

import adserver.AdServer
import analytics.AdProgressTrackingFactory
import adserver.CoreScript
import app.controller.tasks.SdkApplicationModule
import app.presentation.DefaultAdStateTracker
import app.presentation.PresentationDelegator
import app.ui.coroutines.PresentationHandles
import app.ui.coroutines.ViewControllerModuleWrapper
import android.os.Looper
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import params.QueryParams
import placement.PlacementControllerImpl
import placement.PlacementImpl
import presentation.PresentationController
import trampoline.TrampolineItem

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    /**
     * There is one placement per case: a rewarded mraid offer, a VAST video, web traffic pages, an
     * offer with no "type", an offer with a required date field, and a placement with zero
     * inventory and no offer.
     */
    private val placementsJson = """[
        {"id":21,"name":"web","type":"rewarded","inventory":1,"offer":{"type":"mraid"},"reward":"gems","rewardQuantity":5},
        {"id":22,"name":"vast","type":"interstitial","inventory":1,"offer":{"type":"vast_video","video_url":"https://v.test/a.mp4"}},
        {"id":23,"name":"traffic","type":"interstitial","inventory":1,"offer":{"type":"web_traffic","pages":["https://a.test/1"]}},
        {"id":24,"name":"broken","type":"interstitial","inventory":1,"offer":{"kind":"none"}},
        {"id":25,"name":"survey","type":"interstitial","inventory":1,"offer":{"type":"mraid"},
         "requiredInfo":[{"Type":"Date","Title":"Birthday","Name":"dob"}]},
        {"id":26,"name":"none","type":"interstitial","inventory":0}]"""
    private lateinit var server: AdServer
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The listener appends one readable line per callback, so tests can compare the exact order.
     */
    private val events = mutableListOf<String>()
    private val listener = object : RewardedPlacementListener {
        override fun onAdAvailable(placement: Placement) {}
        override fun onAdNotAvailable(placement: Placement) {}
        override fun onAdExpired(placement: Placement) {}
        override fun onAdStarted(placement: Placement) { events += "${placement.name} started" }
        override fun onAdClosed(placement: Placement, finished: Boolean) { events += "${placement.name} closed $finished" }
        override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { events += "${placement.name} $hyprMXError" }
        override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
            events += "${placement.name} rewarded $rewardValue $rewardName"
        }
    }
    private lateinit var module: SdkApplicationModule
    private lateinit var placements: PlacementControllerImpl
    private lateinit var presentation: PresentationController

    @Before
    fun setUp() {
        server = AdServer(placementsJson)
        // The base URL property is set before the module and its script are created, so both see
        // the local server's address.
        System.setProperty("hyprmx.baseUrl", server.baseUrl)
        module = SdkApplicationModule(context, "d1", "u1")
        // The core script gets the placement JSON and the server URL before any placement is
        // built.
        module.jsEngine.evaluate(CoreScript.source(placementsJson, server.baseUrl))
        val params = object : QueryParams {
            override fun getParameters() = JSONObject().put("distributor_id", "d1").put("user_id", "u1")
        }
        placements = PlacementControllerImpl(module.jsEngine, params)
        val delegate = object : PlacementImpl.PlacementDelegate {
            // Loading and availability go to the placement controller. showAd does nothing because
            // tests present through showFullscreenAd, and bid loading always reports false.
            override fun loadAd(placementName: String) = placements.loadAd(placementName)
            override fun isAdAvailable(placementName: String) = placements.isAdAvailable(placementName)
            override fun showAd(placementName: String) {}
            override fun loadAdWithBid(placementName: String, bidResponse: String) = false
        }
        // updatePlacements suspends, so it runs blocking to make placements ready before any test.
        runBlocking { placements.updatePlacements(placementsJson, delegate) }
        val delegator = object : PresentationDelegator {
            override fun getPlacement(placementName: String) = placements.getPlacement(placementName)
        }
        // The controller shares the module's JS engine and scope with the placements and the core
        // script.
        presentation = PresentationController(module, "u1", module.errorCaptureController, context, module.jsEngine,
            delegator, module.platformData, module.powerSaveModeListener, module.threadAssert, module.scope,
            DefaultAdStateTracker())
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * "none" has zero inventory and never becomes available, so its wait ends on the name check
     * instead of the timeout.
     */
    private fun show(name: String): PlacementImpl {
        val placement = placements.getPlacement(name).setPlacementListener(listener) as PlacementImpl
        placement.loadAd()
        waitFor { placement.isAdAvailable() || name == "none" }
        runBlocking { presentation.showFullscreenAd(placement) }
        return placement
    }

    private fun startedActivity(): String? {
        waitFor { shadowOf(context).peekNextStartedActivity() != null }
        // peekNextStartedActivity waits without consuming. nextStartedActivity then takes the
        // start off the queue, so the next call sees the following one.
        return shadowOf(context).nextStartedActivity?.component?.className
    }

    /**
     * The script returns its log as a JSON array string; it is turned into a list of entries.
     */
    private fun scriptLog() = JSONArray(module.jsEngine.evaluate("HYPRPresentationController.presentationLog()") as String)
        .let { log -> List(log.length()) { log.getString(it) } }

    private fun waitFor(done: () -> Boolean) {
        // A deadline of three seconds from now bounds every wait; a condition still false then is
        // left for the assertion to catch.
        val end = System.currentTimeMillis() + 3000
        while (!done() && System.currentTimeMillis() < end) {
            // Running the main looper each round lets posted UI work and activity starts happen
            // while the test polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun vastAndWebTrafficOffersOpenTheViewer() {
        for (name in listOf("vast", "traffic")) {
            show(name)
            assertEquals(HyprMXOfferViewerActivity::class.java.name, startedActivity())
            // Wait for each start callback before showing the next placement, so the order below
            // is fixed.
            waitFor { "$name started" in events }
        }
        // Only start callbacks appear, with no close or error, for both offers.
        assertEquals(listOf("vast started", "traffic started"), events)
    }

    @Test
    fun unparsableOfferIsDismissed() {
        show("broken")
        // An offer whose type cannot be read closes as not finished, without any activity being
        // started.
        waitFor { "broken closed false" in events }
        assertTrue("adDismissed false" in scriptLog())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun noAdShowsTheNoOffersScreen() {
        show("none")
        assertEquals(HyprMXNoOffersActivity::class.java.name, startedActivity())
        // Showing the no-offers screen leaves its handle set for the activity to use.
        assertNotNull(PresentationHandles.noOffersHandle)
    }

    @Test
    fun requiredInfoShownThenCompletedOrRejected() {
        show("survey")
        assertEquals(HyprMXRequiredInformationActivity::class.java.name, startedActivity())
        assertNotNull(PresentationHandles.requiredInfoHandle)
        // Completing the form with the answers goes on to the offer viewer, and the script logs
        // the same JSON.
        runBlocking { presentation.requiredInfoPresentationCompleted("""{"dob":"2000-01-31"}""") }
        assertEquals(HyprMXOfferViewerActivity::class.java.name, startedActivity())
        assertTrue("""requiredInfoCompleted {"dob":"2000-01-31"}""" in scriptLog())

        // This info entry has no "Name", which the parser rejects, so the presentation is
        // cancelled instead of shown.
        presentation.showRequiredInfo("""[{"Type":"Date","Title":"Birthday"}]""", "{}")
        waitFor { "requiredInfoCancelled" in scriptLog() }
        assertEquals(1, scriptLog().count { it == "requiredInfoCancelled" })
        presentation.showRequiredInfo("not json", "{}")
        // Input that is not JSON cancels again. The count of exactly two shows that each bad call
        // cancelled once.
        waitFor { scriptLog().count { it == "requiredInfoCancelled" } == 2 }
        assertEquals(2, scriptLog().count { it == "requiredInfoCancelled" })
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun displayErrorReachesTheListener() {
        placements.getPlacement("web").setPlacementListener(listener)
        // A display error reaches the listener as DISPLAY_ERROR, with nothing else recorded.
        presentation.adDisplayError("web", "no frame")
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("web DISPLAY_ERROR"), events)
    }

    @Test
    fun trampolineReachesTheOpenOffer() {
        show("web")
        // Consume the viewer's start so it does not linger in the queue.
        startedActivity()
        val flow = presentation.adEvents!!
        // Start collecting before the script emits, and wait for the subscription, so the
        // trampoline is not missed.
        val first = module.scope.async { flow.first() }
        waitFor { flow.subscriptionCount.value > 0 }
        // The first argument is the links as a JSON array string and the second is the completion
        // URL.
        module.jsEngine.evaluate("""HYPRPresentationListener.onTrampolineReceived('["app://x","https://store.test"]', 'done', '{}', '[]')""")
        waitFor { first.isCompleted }
        val received = runBlocking { first.await() }
        // The cast fails the test if the first event is of another kind.
        received as TrampolineItem.TrampolineReceived
        assertEquals(listOf("app://x", "https://store.test"), received.trampoline.links)
        assertEquals("done", received.completionUrl)
        // A session keeps the progress tracker that its caller hands in.
        val tracker = AdProgressTrackingFactory.create(module.jsEngine, "d1", "u1", "rewarded")
        // The ad is taken from the wrapper that presenting "web" stored in
        // PresentationHandles.offerHandle.
        val session = module.createAdSession(module, (PresentationHandles.offerHandle as ViewControllerModuleWrapper).ad,
            presentation, null, "web", "", flow, tracker, DefaultAdStateTracker())
        assertSame(tracker, (session as ViewControllerModuleWrapper).adProgressTracking)
    }
}
