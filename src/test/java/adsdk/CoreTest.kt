package adsdk

import adserver.AdServer
import adserver.CoreScript
import android.content.Context
import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val placementsJson = """[{"id":1,"name":"full","type":"rewarded","inventory":1},""" +
        """{"id":2,"name":"empty","type":"interstitial","inventory":0}]"""
    private lateinit var server: AdServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val outcome = mutableListOf<String>()
    private val listener = object : HyprMXIf.HyprMXInitializationListener {
        override fun initializationComplete() { outcome += "complete" }
        override fun initializationFailed() { outcome += "failed" }
    }

    @Before
    fun setUp() {
        server = AdServer(placementsJson)
        System.setProperty("hyprmx.baseUrl", server.baseUrl)
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun initialize(sdk: HyprMXIf = HyprMXDelegate()): HyprMXIf {
        val before = outcome.size
        sdk.initialize(context, "d1", "u1", listener)
        waitFor { outcome.size > before }
        return sdk
    }

    @Test
    fun initializeLoadsTheCoreAndItsPlacements() {
        server.put("/omsdk.js", "var omid = 1;".toByteArray())
        server.initialization = """{"om":{"url":"${server.baseUrl}/omsdk.js","partner":"word-search","version":"1.0"}}"""
        val sdk = initialize() as HyprMXDelegate
        assertNotNull(sdk.controller!!.applicationModule.omSession)
        assertEquals(listOf("complete"), outcome)
        assertEquals(HyprMXState.INITIALIZATION_COMPLETE, sdk.initializationState)
        assertEquals("session-d1-u1", sdk.sessionToken())
        assertEquals(setOf("full", "empty"), sdk.placements.map { it.name }.toSet())
        val prefs = context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE)
        assertEquals("u1", prefs.getString("user_id", null))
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
            waitFor { events.size == if (name == "full") 1 else 2 }
        }
        assertEquals(listOf("full available", "empty not available"), events)
        assertTrue(sdk.getPlacement("full").isAdAvailable())
    }

    @Test
    fun cacheIsClearedWhenIdsOrCacheVersionChange() {
        server.put("/clip.mp4", ByteArray(16))
        val url = "${server.baseUrl}/clip.mp4"
        fun cachedAfterInit(userId: String): Boolean = runBlocking {
            val controller = HyprMXController(context, "d1", userId, ConsentStatus.CONSENT_STATUS_UNKNOWN)
            controller.cacheController.prepare()
            controller.cacheController.cacheAsset(url)
            InitCacheTask(controller)()
            controller.cacheController.isCached(url)
        }
        assertFalse(cachedAfterInit("u1"))
        assertTrue(cachedAfterInit("u1"))
        assertFalse(cachedAfterInit("u2"))
        context.getSharedPreferences("hyprmx_prefs_internal", Context.MODE_PRIVATE).edit()
            .putInt("vast_cache_version", 2).commit()
        assertFalse(cachedAfterInit("u2"))
    }

    @Test
    fun failedCoreLoadScriptErrorsAndFailureAnswersFailInitialization() {
        for (answer in listOf("""{"fail":"suspended"}""", """{"throwAfter":true}""")) {
            server.initialization = answer
            val sdk = initialize()
            assertEquals(answer, "failed", outcome.last())
            assertEquals(HyprMXState.INITIALIZATION_FAILED, sdk.initializationState)
        }
        System.setProperty("hyprmx.baseUrl", "http://127.0.0.1:1")
        val sdk = initialize()
        assertEquals("failed", outcome.last())
        assertEquals(HyprMXState.INITIALIZATION_FAILED, sdk.initializationState)
        assertNull(sdk.sessionToken())
    }

    @Test
    fun upgradeAndRollbackMoveToANewController() {
        val v2 = CoreScript.source(placementsJson.replace("\"empty\"", "\"empty_v2\""), server.baseUrl)
        server.put("/core-v2.js", v2.toByteArray())
        server.initialization = """{"upgrade":{"url":"${server.baseUrl}/core-v2.js","version":2}}"""
        val sdk = HyprMXDelegate()
        initialize(sdk)
        assertEquals("complete", outcome.last())
        assertTrue(sdk.placements.any { it.name == "empty_v2" })
        assertEquals(v2, File(context.filesDir, "hyprmx_js/core.js").readText())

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
        assertThrows(IllegalStateException::class.java) { sdk.initialize(context, "d1", null, listener) }
        server.initialization = """{"fail":"suspended"}"""
        initialize(sdk)
        server.initialization = "{}"
        sdk.initialize(context, "d1", "u1", listener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { outcome.size == 2 }
        assertEquals(listOf("failed", "failed"), outcome)
    }

    @Test
    fun consentAndMediationReachTheCoreScript() {
        val sdk = SdkRegistry.delegate
        sdk.setMediationProvider("mediator", "2.1", "2.1.0")
        sdk.setUnityVersion("2022.3")
        initialize(sdk)
        val js = sdk.controller!!.applicationModule.jsEngine
        assertEquals(0.0, js.evaluate("HYPRCore.consent"))
        sdk.setConsentStatus(ConsentStatus.CONSENT_GIVEN)
        assertEquals(1.0, js.evaluate("HYPRCore.consent"))
        assertEquals("""{"mediator":{"name":"mediator","sdk_version":"2.1","adapter_version":"2.1.0"}}""",
            js.evaluate("HYPRRequestParamListener.getMediationParams()"))
        assertEquals("""{"unity_version":"2022.3"}""", js.evaluate("HYPRRequestParamListener.getUnityParams()"))

        server.put("/clip.mp4", ByteArray(16))
        js.evaluate("HYPRPreloadController.preloadAsset('${server.baseUrl}/clip.mp4')")
        assertEquals(mapOf("${server.baseUrl}/clip.mp4" to true), runBlocking { sdk.getAdCacheState() })
    }
}
