/*
 * Robolectric tests that drive the SDK end to end against a local AdServer. The core script is
 * fetched from the server and run in a real JsEngineImpl, placements load through that script, and
 * client errors are posted back to the server, where the tests read them. Each test gets a fresh
 * server in setUp, and tearDown cancels the shared scope. loadCore must run before anything that
 * needs the script, and waitFor pumps the main looper while asynchronous work finishes. Further
 * tests cover native timers, ad progress tracking, the image cache, the advertising ID and the
 * no-connection dialog.
 */
package adsdk

import adserver.AdServer
import analytics.AdClosedEvent
import analytics.AdProgressState
import analytics.AdProgressTrackingFactory
import analytics.ClientErrorControllerImpl
import analytics.ClientErrorController
import android.app.Activity
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper
import app.concurrency.ScopeFactory
import app.concurrency.ScopeName
import app.util.GaidFetcher
import app.util.GaidResult
import app.util.ImageCacheManager
import app.util.NativeTimerBridge
import app.util.NoConnectionDialog
import app.util.Result
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.ClientErrorType
import js.JsEngineImpl
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import network.NetworkControllerImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import params.QueryParams
import placement.PlacementControllerImpl
import placement.PlacementImpl
import java.io.ByteArrayOutputStream
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class AdSdkTest {
    /**
     * Two placements, given both to the AdServer and to placements(). The tests expect "full" to
     * load an ad and "empty" to report none.
     */
    private val placementsJson = """[{"id":1,"name":"full","type":"rewarded","inventory":1},""" +
        """{"id":2,"name":"empty","type":"interstitial","inventory":0}]"""
    private lateinit var server: AdServer
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Shared by the error controller and the native timer, and cancelled in tearDown so no
     * coroutine outlives the test.
     */
    private val scope = ScopeFactory.createScope(ScopeFactory.defaultContext(), ScopeName("test"))
    /**
     * Lazy, so the network controller is built on first use inside a test rather than when the
     * test class is constructed.
     */
    private val network by lazy { NetworkControllerImpl(context) }
    private val jsEngine = JsEngineImpl()
    /**
     * Distributor and user IDs; the error capture test finds user_id u1 in the posted body.
     */
    private val params = object : QueryParams {
        override fun getParameters() = JSONObject().put("distributor_id", "d1").put("user_id", "u1")
    }
    /**
     * Records listener calls in arrival order. A display error is recorded by its name, such as
     * PLACEMENT_DOES_NOT_EXIST.
     */
    private val events = mutableListOf<String>()
    private val listener = object : PlacementListener {
        override fun onAdAvailable(placement: Placement) { events += "available" }
        override fun onAdNotAvailable(placement: Placement) { events += "not available" }
        override fun onAdExpired(placement: Placement) { events += "expired" }
        override fun onAdStarted(placement: Placement) { events += "started" }
        override fun onAdClosed(placement: Placement, finished: Boolean) { events += "closed" }
        override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) { events += "$hyprMXError" }
    }

    @Before
    fun setUp() {
        // Each test gets a new server, and its base URL is placed in the hyprmx.baseUrl system
        // property.
        server = AdServer(placementsJson)
        System.setProperty("hyprmx.baseUrl", server.baseUrl)
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    private fun loadCore(): ClientErrorControllerImpl {
        // The engine reports script errors to this controller. It is returned so tests can also
        // report errors directly.
        val errors = ClientErrorControllerImpl(queryParams = params, jsEngine = jsEngine, networkController = network,
            threadAssert = DefaultThreadAssert(), scope = scope)
        jsEngine.errorController = errors
        // Fetches core.js from the server; if the fetch did not succeed, the cast fails the test
        // at once.
        val core = runBlocking { network.openStream("${server.baseUrl}/core.js") } as Result.Success
        jsEngine.evaluate(core.value.readBytes().decodeToString())
        return errors
    }

    private fun placements(): PlacementControllerImpl {
        val controller = PlacementControllerImpl(jsEngine, params)
        val delegate = object : PlacementImpl.PlacementDelegate {
            override fun loadAd(placementName: String) = controller.loadAd(placementName)
            override fun isAdAvailable(placementName: String) = controller.isAdAvailable(placementName)
            override fun showAd(placementName: String) {}
            override fun loadAdWithBid(placementName: String, bidResponse: String) = false
        }
        runBlocking { controller.updatePlacements(placementsJson, delegate) }
        return controller
    }

    /**
     * Polls done for up to 3000 ms, running queued main-looper work every 10 ms. On timeout it
     * simply returns, and the assertion that follows fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun loadAdReachesListenerThroughTheCoreScript() {
        loadCore()
        val controller = placements()
        val full = controller.getPlacement("full").setPlacementListener(listener)
        // The answer comes through the core script asynchronously, hence waitFor before events is
        // checked.
        full.loadAd()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("available"), events)
        assertTrue(full.isAdAvailable())
        val empty = controller.getPlacement("empty").setPlacementListener(listener)
        empty.loadAd()
        waitFor { events.size == 2 }
        assertEquals("not available", events[1])
        assertFalse(empty.isAdAvailable())
    }

    @Test
    fun unknownPlacementIsInvalidAndAnswersAtOnce() {
        loadCore()
        val unknown = placements().getPlacement("nope").setPlacementListener(listener)
        assertEquals(PlacementType.INVALID, unknown.type)
        // No waitFor is needed: an INVALID placement answers synchronously. The load yields not
        // available, and the show yields started, the error and closed.
        unknown.loadAd()
        unknown.showAd()
        assertEquals(listOf("not available", "started", "PLACEMENT_DOES_NOT_EXIST", "closed"), events)
    }

    @Test
    fun placementUpdateKeepsInstancesAndRejectsUnknownTypes() {
        val controller = placements()
        val before = controller.getPlacement("empty")
        val delegate = (before as PlacementImpl).delegate
        // Sending the same name with a new type updates the existing instance in place instead of
        // replacing it.
        runBlocking { controller.updatePlacements("""[{"id":2,"name":"empty","type":"rewarded"}]""", delegate) }
        assertTrue(before === controller.getPlacement("empty"))
        assertEquals(PlacementType.REWARDED, before.type)
        val thrown = runCatching {
            // The type video is rejected with IllegalArgumentException, and the placement list
            // stays as it was, without new.
            runBlocking { controller.updatePlacements("""[{"id":3,"name":"new","type":"video"}]""", delegate) }
        }.exceptionOrNull()
        assertTrue(thrown is IllegalArgumentException)
        assertEquals(setOf("full", "empty"), controller.placements.map { it.name }.toSet())
    }

    @Test
    fun clientErrorsBelowMinimumSeverityAreNotSent() {
        val errors = loadCore()
        // Severity 2 stays below the minimum, so only the severity 3 report reaches the server.
        errors.reportError(ClientErrorType.JS_EXCEPTION, "low", 2)
        errors.reportError(ClientErrorType.JS_EXCEPTION, "high", 3)
        waitFor { server.errorCaptures.isNotEmpty() }
        // Gives a late low-severity capture time to arrive, so the count of 1 shows that it really
        // was dropped.
        Thread.sleep(200)
        assertEquals(1, server.errorCaptures.size)
        val body = JSONObject(server.errorCaptures[0])
        assertEquals("high", body.getString("errorMessage"))
        assertEquals("JS_EXCEPTION", body.getString("errorTypeKey"))
        assertEquals("u1", body.getString("user_id"))
    }

    @Test
    fun invalidErrorEndpointIsReportedAndThePreviousOneKept() {
        loadCore()
        // An unusable endpoint: the controller reports INVALID_ENDPOINT to the endpoint it already
        // had.
        jsEngine.evaluate("HYPRErrorController.setErrorConfiguration('not a url', 1)")
        waitFor { server.errorCaptures.isNotEmpty() }
        assertEquals("INVALID_ENDPOINT", JSONObject(server.errorCaptures[0]).getString("errorTypeKey"))
        // This capture still reaches the server, which shows the earlier endpoint was kept.
        jsEngine.evaluate("HYPRErrorController.sendClientErrorCapture('core', 'JS_EXCEPTION', 'from script', 1)")
        waitFor { server.errorCaptures.size == 2 }
        assertEquals("from script", JSONObject(server.errorCaptures[1]).getString("errorMessage"))
    }

    @Test
    fun uncaughtScriptErrorIsFlaggedAndReported() {
        val reported = mutableListOf<String>()
        // A recording stub; no core script is loaded in this test.
        jsEngine.errorController = object : ClientErrorController {
            override fun reportError(errorType: ClientErrorType, errorMessage: String, severity: Int) {
                reported += errorType.name
            }
        }
        // Script numbers come back as Double.
        assertEquals(3.0, jsEngine.evaluate("1 + 2"))
        assertFalse(jsEngine.hasUncaughtErrors())
        // A thrown script error evaluates to null, sets the uncaught-error flag, and is reported
        // once as JS_EXCEPTION.
        assertEquals(null, jsEngine.evaluate("undefinedFunction()"))
        assertTrue(jsEngine.hasUncaughtErrors())
        assertEquals(listOf("JS_EXCEPTION"), reported)
    }

    @Test
    fun nativeTimerFiresAndStops() {
        // Constructed only for its effect: afterwards the script can call HYPRNativeTimer.
        NativeTimerBridge(jsEngine, scope)
        jsEngine.evaluate("var fired = []; function a() { fired.push('a'); } function b() { fired.push('b'); }")
        jsEngine.evaluate("HYPRNativeTimer.startNativeTimer('a', 50, 'a'); HYPRNativeTimer.startNativeTimer('b', 150, 'b')")
        // b is stopped before its 150 ms delay passes, and stopping an unknown id must not throw.
        jsEngine.evaluate("HYPRNativeTimer.stopTimer('b'); HYPRNativeTimer.stopTimer('unknown')")
        // Advances the main looper's clock by 400 ms, past both delays, so only a has fired.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertEquals("a", jsEngine.evaluate("fired.join()"))
    }

    @Test
    fun adProgressIsTrackedOnlyBetweenStartAndFirstClose() {
        loadCore()
        val tracking = AdProgressTrackingFactory.create(jsEngine, "d1", "u1", "rewarded")
        runBlocking {
            // Sent before startAdProgressTracking, so it is dropped.
            tracking.updateAdProgressState(AdProgressState("early"))
            tracking.startAdProgressTracking("v1")
            tracking.updateAdProgressState(AdProgressState("playing"))
            tracking.updateAdClosedAction(AdClosedEvent("completed"))
            // Only the first close counts: this second close and the later state are ignored, as
            // the expected JSON shows.
            tracking.updateAdClosedAction(AdClosedEvent("aborted"))
            tracking.updateAdProgressState(AdProgressState("late"))
        }
        assertEquals("""{"offerType":"rewarded","states":["playing"],"closed":"completed"}""",
            jsEngine.evaluate("HYPRPresentationController.viewing('v1')"))
    }

    @Test
    fun imageCacheDownloadsKeepsAFewInMemoryAndReportsFailures() {
        // A real 2x2 PNG, so decoding succeeds.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val memory = ConcurrentHashMap<String, SoftReference<Bitmap>>()
        // maxSize 2 caps the memory map, so three downloads leave two entries.
        val images = ImageCacheManager(context, network, memory, maxSize = 2)
        for (i in 1..3) {
            server.put("/$i.png", png)
            runBlocking { images.downloadAndCacheImage("${server.baseUrl}/$i.png") }
        }
        assertEquals(2, memory.size)
        assertTrue(runBlocking { images.retrieveBitmap("${server.baseUrl}/1.png") } is Result.Success)
        assertTrue(runBlocking { images.retrieveBitmap("${server.baseUrl}/missing.png") } is Result.Failure)
        server.put("/text.png", "not an image".toByteArray())
        // Makes Robolectric refuse bytes that are not an image, so the text file fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertTrue(runBlocking { images.retrieveBitmap("${server.baseUrl}/text.png") } is Result.Failure)
    }

    @Test
    fun advertisingIdWithFallbackAndWithoutPlayServices() {
        try {
            // With this property set, the fetcher answers with the fallback string resource. The
            // finally block clears the property so the later call sees the default.
            System.setProperty("gms.advertisingId", "")
            val available = runBlocking { GaidFetcher.retrieveGaid(context) } as GaidResult.Available
            assertEquals(context.getString(com.hyprmx.android.R.string.hyprmx_gaid_fallback), available.gaid)
        } finally {
            System.clearProperty("gms.advertisingId")
        }
        // Without the property, as on a device without Play Services, the ID is Unavailable.
        assertTrue(runBlocking { GaidFetcher.retrieveGaid(context) } is GaidResult.Unavailable)
    }

    @Test
    fun noConnectionDialogNamesTheCauseAndRunsTheAction() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // With no active network, the dialog is shown for the no-internet cause.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        var clicked = false
        val dialog = NoConnectionDialog()
        dialog.showNoConnectionDialog(activity) { clicked = true }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(com.hyprmx.android.R.string.hyprmx_no_internet_error_message),
            shadowOf(shown).message)
        // The negative button runs the action; idling lets the posted click work finish before the
        // dialog is checked.
        shown.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(clicked)
        assertFalse(dialog.isShowing())
    }
}
