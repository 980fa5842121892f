/*
 * Robolectric tests for SDK initialization through HyprMXDelegate and HyprMXController, against a
 * local AdServer whose base url is passed in the hyprmx.baseUrl system property. initialize()
 * starts an initialization and pumps the main looper until the listener records an outcome;
 * waitFor is the shared polling helper. The tests cover placements, cache clearing, failures, core
 * upgrade and rollback, state changes, showing offers through showOffer, and consent and mediation
 * reaching the script. server is replaced by setUp and by showOffer, and tearDown closes whichever
 * one is current.
 */
package adsdk

import adserver.AdServer
import adserver.CoreScript
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import app.controller.tasks.HyprMXController
import app.controller.tasks.HyprMXDelegate
import app.controller.tasks.InitCacheTask
import app.controller.tasks.SdkRegistry
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.core.HyprMXIf
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import app.ui.coroutines.PresentationHandles
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Two placements, one with inventory 1 and one with 0; the first test expects "full available"
     * and "empty not available" from them.
     */
    private val placementsJson = """[{"id":1,"name":"full","type":"rewarded","inventory":1},""" +
        """{"id":2,"name":"empty","type":"interstitial","inventory":0}]"""
    /**
     * Reassigned by showOffer, so tearDown closes the latest server rather than the one from
     * setUp.
     */
    private lateinit var server: AdServer
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Outcomes accumulate over all initializations in a test; initialize() tells a new one from an
     * old one by the list's size.
     */
    private val outcome = mutableListOf<String>()
    private val listener = object : HyprMXIf.HyprMXInitializationListener {
        override fun initializationComplete() { outcome += "complete" }
        override fun initializationFailed() { outcome += "failed" }
    }

    @Before
    fun setUp() {
        server = AdServer(placementsJson)
        // Points the SDK at this server; the failure test swaps it for an unreachable address.
        System.setProperty("hyprmx.baseUrl", server.baseUrl)
    }

    @After
    fun tearDown() {
        server.close()
    }

    /**
     * Idles the main looper each round because listener callbacks and UI work are posted there; it
     * gives up after 10 s without asserting.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns after one new outcome or after the 10 s timeout; callers then check outcome
     * themselves.
     */
    private fun initialize(sdk: HyprMXIf = HyprMXDelegate()): HyprMXIf {
        val before = outcome.size
        sdk.initialize(context, "d1", "u1", listener)
        waitFor { outcome.size > before }
        return sdk
    }

    @Test
    fun initializeLoadsTheCoreAndItsPlacements() {
        server.put("/omsdk.js", "var omid = 1;".toByteArray())
        // This answer names an OM script on the server, and initialization keeps an OM session for
        // it.
        server.initialization = """{"om":{"url":"${server.baseUrl}/omsdk.js","partner":"word-search","version":"1.0"}}"""
        val sdk = initialize() as HyprMXDelegate
        assertNotNull(sdk.controller!!.applicationModule.omSession)
        assertEquals(listOf("complete"), outcome)
        assertEquals(HyprMXState.INITIALIZATION_COMPLETE, sdk.initializationState)
        // The token is built from the distributor and user ids passed to initialize, "d1" and
        // "u1".
        assertEquals("session-d1-u1", sdk.sessionToken())
        assertEquals(setOf("full", "empty"), sdk.placements.map { it.name }.toSet())
        val prefs = context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
        assertEquals("u1", prefs.getString("user_id", null))
        // An unknown name gives a placement of type INVALID, not null.
        assertEquals(PlacementType.INVALID, sdk.getPlacement("unknown").type)

        val events = mutableListOf<String>()
        val placementListener = object : PlacementListener {
            override fun onAdAvailable(placement: Placement) { events += "${placement.name} available" }
            override fun onAdNotAvailable(placement: Placement) { events += "${placement.name} not available" }
            override fun onAdExpired(placement: Placement) {}
            override fun onAdStarted(placement: Placement) {}
            override fun onAdClosed(placement: Placement, finished: Boolean) {}
            override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {}
        }
        for (name in listOf("full", "empty")) {
            sdk.getPlacement(name).setPlacementListener(placementListener).loadAd()
            // The events list is shared, so the wait is for 1 event after "full" and 2 after
            // "empty".
            waitFor { events.size == if (name == "full") 1 else 2 }
        }
        assertEquals(listOf("full available", "empty not available"), events)
        assertTrue(sdk.getPlacement("full").isAdAvailable())
    }

    @Test
    fun cacheIsClearedWhenIdsOrCacheVersionChange() {
        server.put("/clip.mp4", ByteArray(16))
        val url = "${server.baseUrl}/clip.mp4"
        // Each call builds a new controller, caches the asset, runs InitCacheTask and reports
        // whether the asset is still cached; the cache outlives each controller.
        fun cachedAfterInit(userId: String): Boolean = runBlocking {
            val controller = HyprMXController(context, "d1", userId, ConsentStatus.CONSENT_STATUS_UNKNOWN)
            controller.cacheController.prepare()
            controller.cacheController.cacheAsset(url)
            InitCacheTask(controller)()
            controller.cacheController.isCached(url)
        }
        // First run: false, since init clears the cache. Same ids again: true, it is kept. New
        // user id: false. Changed vast_cache_version under the same ids: false again.
        assertFalse(cachedAfterInit("u1"))
        assertTrue(cachedAfterInit("u1"))
        assertFalse(cachedAfterInit("u2"))
        context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE).edit()
            .putInt("vast_cache_version", 2).commit()
        assertFalse(cachedAfterInit("u2"))
    }

    @Test
    fun failedCoreLoadScriptErrorsAndFailureAnswersFailInitialization() {
        // One answer fails outright and one errors after succeeding; both must end in failure.
        for (answer in listOf("""{"fail":"suspended"}""", """{"throwAfter":true}""")) {
            server.initialization = answer
            val sdk = initialize()
            // The answer is the assert message, so a failure names which case broke.
            assertEquals(answer, "failed", outcome.last())
            assertEquals(HyprMXState.INITIALIZATION_FAILED, sdk.initializationState)
        }
        // Nothing listens on port 1, so the core cannot be fetched, and no session token exists.
        System.setProperty("hyprmx.baseUrl", "http://127.0.0.1:1")
        val sdk = initialize()
        assertEquals("failed", outcome.last())
        assertEquals(HyprMXState.INITIALIZATION_FAILED, sdk.initializationState)
        assertNull(sdk.sessionToken())
    }

    @Test
    fun upgradeAndRollbackMoveToANewController() {
        // The upgrade script differs only in renaming "empty", so the placement list shows which
        // core is running.
        val v2 = CoreScript.source(placementsJson.replace("\"empty\"", "\"empty_v2\""), server.baseUrl)
        server.put("/core-v2.js", v2.toByteArray())
        server.initialization = """{"upgrade":{"url":"${server.baseUrl}/core-v2.js","version":2}}"""
        val sdk = HyprMXDelegate()
        initialize(sdk)
        assertEquals("complete", outcome.last())
        assertTrue(sdk.placements.any { it.name == "empty_v2" })
        // An upgrade is stored on disk as the core script.
        assertEquals(v2, File(context.filesDir, "hyprmx_js/core.js").readText())

        // The rollback answer makes the next initialization build a new controller back on the
        // original placements.
        server.initialization = """{"rollbackOnce":true}"""
        val first = sdk.controller
        initialize(sdk)
        assertEquals("complete", outcome.last())
        assertNotSame(first, sdk.controller)
        assertEquals(setOf("full", "empty"), sdk.placements.map { it.name }.toSet())
    }

    @Test
    fun missingIdIsRefusedAndARecentFailureAnswersFailure() {
        val sdk = HyprMXDelegate()
        // A null user id throws at once instead of reaching the listener.
        assertThrows(IllegalStateException::class.java) { sdk.initialize(context, "d1", null, listener) }
        server.initialization = """{"fail":"suspended"}"""
        initialize(sdk)
        // The server would now succeed, yet an initialization soon after the failure reports
        // failed to its own listener.
        server.initialization = "{}"
        val refused = mutableListOf<String>()
        sdk.initialize(context, "d1", "u1", object : HyprMXIf.HyprMXInitializationListener {
            override fun initializationComplete() { refused += "complete" }
            override fun initializationFailed() { refused += "failed" }
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { refused.isNotEmpty() }
        assertEquals(listOf("failed"), refused)
        // The first listener is not called again; only its single earlier failure is present.
        assertEquals(listOf("failed"), outcome)
    }

    @Test
    fun stateReadsInitializingFromTheStartUntilTheOutcome() {
        val sdk = HyprMXDelegate()
        val looper = shadowOf(Looper.getMainLooper())
        // Each initialization downloads the core script, held until the main looper has gone idle,
        // so the state is read at least once while initialization waits.
        val release = Semaphore(0)
        // A loopback server that serves core.js only after the test releases a permit, copying the
        // bytes from the real server.
        val held = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        held.createContext("/core.js") { exchange ->
            release.acquire()
            val core = URL("${server.baseUrl}/core.js").readBytes()
            exchange.sendResponseHeaders(200, core.size.toLong())
            exchange.responseBody.use { it.write(core) }
        }
        held.start()
        System.setProperty("hyprmx.baseUrl", "http://127.0.0.1:${held.address.port}")
        fun statesUntilOutcome(): List<HyprMXState> {
            // Deleting the stored core forces each run to download it, and so to block on the held
            // server.
            File(context.filesDir, "hyprmx_js/core.js").delete()
            // Clears permits left from a previous run so the download cannot go through early.
            release.drainPermits()
            val before = outcome.size
            val states = mutableListOf(sdk.initializationState)
            sdk.initialize(context, "d1", "u1", listener)
            val end = System.currentTimeMillis() + 10_000
            while (outcome.size == before && System.currentTimeMillis() < end) {
                // A permit is released only when the looper is idle; otherwise one task runs, so
                // the state is sampled between steps.
                if (looper.isIdle) {
                    release.release()
                    Thread.sleep(5)
                } else {
                    looper.runOneTask()
                }
                // Only changes are recorded, so the list is the sequence of distinct states seen.
                if (states.last() != sdk.initializationState) states += sdk.initializationState
            }
            return states
        }
        assertEquals(listOf(HyprMXState.NOT_INITIALIZED, HyprMXState.INITIALIZING, HyprMXState.INITIALIZATION_COMPLETE),
            statesUntilOutcome())
        // A second initialization starts from COMPLETE and passes through INITIALIZING again.
        assertEquals(listOf(HyprMXState.INITIALIZATION_COMPLETE, HyprMXState.INITIALIZING, HyprMXState.INITIALIZATION_COMPLETE),
            statesUntilOutcome())
        held.stop(0)
    }

    /**
     * Shows [offer] on a rewarded placement as the app does; [events] gets each listener call,
     * marked when it does not come on the main thread.
     */
    private fun showOffer(offer: String, events: MutableList<String>): HyprMXBaseViewController {
        // Replaces the server with one rewarded placement carrying the offer and a reward of 2
        // "coins".
        server.close()
        server = AdServer("""[{"id":1,"name":"full","type":"rewarded","inventory":1,"offer":$offer,"reward":"coins","rewardQuantity":2}]""")
        System.setProperty("hyprmx.baseUrl", server.baseUrl)
        val placement = initialize().getPlacement("full").setPlacementListener(object : RewardedPlacementListener {
            // Appends " off main" when a callback runs away from the main looper, so the expected
            // lists also check the thread.
            fun add(event: String) { events += event + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off main" }
            override fun onAdAvailable(placement: Placement) = add("available")
            override fun onAdNotAvailable(placement: Placement) = add("not available")
            override fun onAdExpired(placement: Placement) = add("expired")
            override fun onAdStarted(placement: Placement) = add("started")
            override fun onAdClosed(placement: Placement, finished: Boolean) = add("closed $finished")
            override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) = add("$hyprMXError")
            override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) = add("rewarded $rewardValue $rewardName")
        })
        placement.loadAd()
        waitFor { placement.isAdAvailable() }
        placement.showAd()
        // showAd only records the activity start; the test builds HyprMXOfferViewerActivity itself
        // and returns its controller.
        waitFor { shadowOf(context).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HyprMXOfferViewerActivity::class.java).setup().get().controller!!
    }

    @Test
    fun webOfferCompletedByItsPageRewardsThenClosesOnTheMainThread() {
        val events = CopyOnWriteArrayList<String>()
        val controller = showOffer("""{"type":"mraid"}""", events)
        (shadowOf(controller.webView).getJavascriptInterface("HYPROfferListener") as HyprMXBaseViewController).adCompleted()
        // Three events: available, started and the reward; closing adds the fourth.
        waitFor { events.size == 3 }
        @Suppress("DEPRECATION")
        controller.activity.onBackPressed()
        waitFor { events.size == 4 }
        assertEquals(listOf("available", "started", "rewarded 2 coins", "closed true"), events)
        // Closing the offer clears the stored offer handle.
        assertNull(PresentationHandles.offerHandle)
    }

    @Test
    fun webOfferShowsThePlacementsCatalogFrameFromTheServer() {
        val controller = showOffer("""{"type":"mraid","catalog_frame":"<p>frame</p>"}""", CopyOnWriteArrayList())
        // The server's catalog frame is loaded into the offer's web view as data.
        assertEquals("<p>frame</p>", shadowOf(controller.webView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun vastOfferEndShowsItsFrameThenClosesFinished() {
        val events = CopyOnWriteArrayList<String>()
        val vast = showOffer("""{"type":"vast_video","video_url":"https://cdn.test/clip.mp4","catalog_frame":"<p>thanks</p>"}""",
            events) as HyprMXVastViewController
        // Ending the video gives the reward and shows the frame web view with its markup.
        shadowOf(vast.videoView()).onCompletionListener.onCompletion(null)
        waitFor { events.size == 3 }
        assertEquals(View.VISIBLE, vast.frameWebView.visibility)
        assertEquals("<p>thanks</p>", shadowOf(vast.frameWebView).lastLoadDataWithBaseURL.data)
        @Suppress("DEPRECATION")
        vast.activity.onBackPressed()
        waitFor { events.size == 4 }
        assertEquals(listOf("available", "started", "rewarded 2 coins", "closed true"), events)
    }

    @Test
    fun vastOfferPlaysItsVideoAndWithoutAFrameEndsInTheNetworkErrorDialog() {
        val events = CopyOnWriteArrayList<String>()
        val url = "${server.baseUrl}/clip.mp4"
        val vast = showOffer("""{"type":"vast_video","video_url":"$url"}""", events) as HyprMXVastViewController
        val player = shadowOf(vast.videoView())
        assertEquals(url, player.videoURIString)
        player.onCompletionListener.onCompletion(null)
        // Without a catalog frame, the end of the video shows a network toast and an error dialog.
        waitFor { vast.dialog != null }
        assertEquals("There was a problem with the network call.", ShadowToast.getTextOfLatestToast())
        (vast.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { events.size == 4 }
        assertEquals(listOf("available", "started", "rewarded 2 coins", "closed true"), events)
    }

    @Test
    fun consentAndMediationReachTheCoreScript() {
        val sdk = SdkRegistry.delegate
        sdk.setMediationProvider("mediator", "2.1", "2.1.0")
        sdk.setUnityVersion("2022.3")
        initialize(sdk)
        val js = sdk.controller!!.applicationModule.jsEngine
        // Script numbers come back as doubles: consent reads 0 before and 1 after CONSENT_GIVEN.
        assertEquals(0.0, js.evaluate("HYPRCore.consent"))
        sdk.setConsentStatus(ConsentStatus.CONSENT_GIVEN)
        assertEquals(1.0, js.evaluate("HYPRCore.consent"))
        // Mediation and Unity values set before initialization reach the script's request
        // parameters as JSON.
        assertEquals("""{"mediator":{"name":"mediator","sdk_version":"2.1","adapter_version":"2.1.0"}}""",
            js.evaluate("HYPRRequestParamListener.getMediationParams()"))
        assertEquals("""{"unity_version":"2022.3"}""", js.evaluate("HYPRRequestParamListener.getUnityParams()"))

        server.put("/clip.mp4", ByteArray(16))
        // An asset preloaded by the script shows up as cached in the delegate's cache state.
        js.evaluate("HYPRPreloadController.preloadAsset('${server.baseUrl}/clip.mp4')")
        assertEquals(mapOf("${server.baseUrl}/clip.mp4" to true), runBlocking { sdk.getAdCacheState() })
    }
}
