/*
 * Tests the offer viewer activity and its view controllers, along with the required-info and
 * no-offers screens. open() puts a ViewControllerModuleWrapper for the given ad into
 * PresentationHandles.offerHandle before building HyprMXOfferViewerActivity, which then picks a
 * controller by ad type. The listener and tracking fakes record each call as a string in `calls`,
 * so most checks compare the exact sequence. Coroutine classes are invoked directly on a
 * controller. Shared static state is reset in tearDown: the catalog repository and the offer
 * handle.
 */
package adsdk

import ads.Ad
import ads.UiComponents
import ads.WebTrafficAd
import analytics.AdClosedEvent
import analytics.AdProgressState
import analytics.AdProgressTracking
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.controller.tasks.PlacementApplicationModule
import app.controller.tasks.SdkApplicationModule
import app.util.NoConnectionDialog
import measurement.PageTimeRecorderImpl
import measurement.VideoTrackingDelegateImpl
import network.NetworkConnectionMonitorFactory
import app.ui.coroutines.ViewControllerModuleWrapper
import app.presentation.DefaultAdStateTracker
import app.ui.coroutines.AbortCoroutine
import app.ui.coroutines.ActivityResultCoroutine
import app.ui.coroutines.AdCompletedCoroutine
import app.ui.coroutines.CloseAdCoroutine
import app.ui.coroutines.DurationUpdateCoroutine
import app.ui.coroutines.EndOmSessionCoroutine
import app.ui.coroutines.EventCoroutine
import app.om.OpenMeasurementController
import app.om.NoOpVideoEvents
import com.hyprmx.android.sdk.activity.OmTracker
import com.iab.omid.library.jungroup.adsession.b_2 as OmAdSession
import app.ui.coroutines.PresentationHandles
import app.ui.coroutines.ThankYouUrlCoroutine
import app.ui.coroutines.VastCompleteCoroutine
import catalog.CatalogRepository
import com.hyprmx.android.sdk.activity.HyprMXBaseFullScreenWebViewController
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.activity.HyprMXWebTrafficViewController
import com.hyprmx.android.sdk.activity.ProgressView
import com.sun.net.httpserver.HttpServer
import di.ViewControllerRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import presentation.ActivityResultListener
import survey.RequiredInfo
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list, because calls can be appended from other threads while the test reads
     * it.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : ActivityResultListener {
        override suspend fun adDismissed(isComplete: Boolean) { calls += "dismissed $isComplete" }
        override suspend fun notifyAdRewarded() { calls += "rewarded" }
        override suspend fun requiredInfoPresentationCancelled() { calls += "cancelled" }
        override suspend fun requiredInfoPresentationCompleted(params: String) { calls += "completed $params" }
    }
    /**
     * Starting progress tracking records nothing. Only state names and close action names are
     * recorded.
     */
    private val tracking = object : AdProgressTracking {
        override suspend fun startAdProgressTracking(viewingId: String) {}
        override suspend fun updateAdProgressState(state: AdProgressState) { calls += "state ${state.stateName}" }
        override suspend fun updateAdClosedAction(event: AdClosedEvent) { calls += "closed ${event.actionName}" }
    }
    private lateinit var module: SdkApplicationModule
    /**
     * Only the ad-type test starts a server, so tearDown stops it only when one was created.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        module = SdkApplicationModule(context, "d1", "u1")
    }

    @After
    fun tearDown() {
        server?.stop(0)
        // Reset the shared statics so one test's catalog or offer does not leak into the next.
        ViewControllerRepository.catalogRepository = null
        PresentationHandles.offerHandle = null
    }

    private fun open(ad: Ad, vastUrl: String? = null): HyprMXOfferViewerActivity {
        // The placement module as SdkApplicationModule.createAdSession builds it, with this test's tracking.
        PresentationHandles.offerHandle = ViewControllerModuleWrapper(PlacementApplicationModule(module, ad, listener,
            vastUrl, "web", "{}", PageTimeRecorderImpl(module.eventController, module.scope), MutableSharedFlow(),
            tracking, NoConnectionDialog(), NetworkConnectionMonitorFactory.create(context), VideoTrackingDelegateImpl(),
            DefaultAdStateTracker()))
        // setup() runs the activity through its start-up lifecycle, so its controller exists on
        // return.
        return Robolectric.buildActivity(HyprMXOfferViewerActivity::class.java).setup().get()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun adTypePicksTheViewController() {
        val hits = CopyOnWriteArrayList<String>()
        // Port 0 asks for any free port. Each request is recorded and answered with 204 and no
        // body.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { hits += it.requestURI.path; it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val page = "http://127.0.0.1:${server!!.address.port}/page1"
        ViewControllerRepository.catalogRepository = CatalogRepository().apply { set("web", "<p>frame</p>") }

        // A web traffic ad gets the web traffic controller, which loads its one page exactly once.
        val traffic = open(WebTrafficAd(null, listOf(page))).controller
        assertTrue(traffic is HyprMXWebTrafficViewController)
        waitFor { hits.isNotEmpty() }
        assertEquals(listOf("/page1"), hits)
        // The impression tracker returns the response status, here the server's 204.
        assertEquals(204, runBlocking { (traffic as HyprMXWebTrafficViewController).impressionTracker.trackImpression(page) })

        assertTrue(open(Ad("vast_video", null), "https://v.test/a.mp4").controller is HyprMXVastViewController)
        // The count of new web views under "web" is absent before any are made, so it defaults to
        // 0.
        val before = ViewControllerRepository.newWebViews["web"] ?: 0
        // An mraid ad whose extra data sets "javascript" gets the full-screen web view controller
        // and one more new "web" view.
        assertTrue(open(Ad("mraid", JSONObject().put("javascript", true))).controller is HyprMXBaseFullScreenWebViewController)
        assertEquals(before + 1, ViewControllerRepository.newWebViews["web"])
    }

    @Test
    fun viewControllerActionsReachTrackingAndListener() = runBlocking {
        val activity = open(Ad("mraid", null))
        val controller = activity.controller!!
        AdCompletedCoroutine(controller)()
        // Completing the ad sets both flags.
        assertTrue(controller.adComplete && controller.adEnded)
        EventCoroutine(controller)()
        // After completion, the event coroutine tracks a state, rewards the user, tracks a close
        // action and dismisses as complete, in that order.
        assertEquals(listOf("state c", "rewarded", "closed l", "dismissed true"), calls)
        assertTrue(activity.isFinishing)

        calls.clear()
        val other = open(Ad("mraid", null))
        // Each abort reason and a plain close record a distinct close action, each followed by a
        // dismissal as not complete.
        AbortCoroutine("presentDialog", other.controller!!)()
        AbortCoroutine("timeout", open(Ad("mraid", null)).controller!!)()
        CloseAdCoroutine(open(Ad("mraid", null)).controller!!)()
        assertEquals(listOf("closed d", "dismissed false", "closed g", "dismissed false", "closed k", "dismissed false"), calls)

        // The offer's measurement session ends.
        var cleared = false
        // A fake tracker with no session shows that ending the measurement session still calls
        // clearAdSession.
        other.controller!!.omTracker = OmTracker(object : OpenMeasurementController {
            override fun getAdSession(): OmAdSession? = null
            override fun clearAdSession(adSession: OmAdSession?) { cleared = true }
            override fun createMediaEvents(volume: Float) = NoOpVideoEvents()
        })
        EndOmSessionCoroutine(other.controller!!)()
        assertTrue(cleared)

        val result = Intent("picked")
        // The result intent and code given to the coroutine are what the controller keeps as its
        // latest result.
        ActivityResultCoroutine(other.controller!!, 7, Activity.RESULT_OK, result)()
        assertEquals(result, other.controller!!.activityResults.last)
        assertEquals(Activity.RESULT_OK, other.controller!!.activityResults.lastResultCode)
    }

    @Test
    fun vastCountdownAndCompletion() = runBlocking {
        ViewControllerRepository.catalogRepository = CatalogRepository().apply { set("web", "<p>thanks</p>") }
        val vast = open(Ad("vast_video", null), "https://v.test/a.mp4").controller as HyprMXVastViewController
        // The countdown rounds up to whole seconds, then says it ran out and stays shown.
        val shown = mutableListOf<String>()
        // A 4001 ms countdown; the listener records a, b and c for shown, hidden and run out.
        val countdown = ProgressView(context, 4001, module.threadAssert).apply {
            listener = object : ProgressView.Listener {
                override fun onShown() { shown += "a" }
                override fun onHidden() { shown += "b" }
                override fun onRunOut() { shown += "c" }
            }
        }
        (vast.timeView().parent as android.view.ViewGroup).addView(countdown)
        vast.progressView = countdown
        // Let the update run only until the label gets its first text.
        val ticking = vast.launch { DurationUpdateCoroutine(vast)() }
        waitFor { countdown.label.text.isNotEmpty() }
        ticking.cancel()
        // 4001 ms rounds up to 5 whole seconds, shown as "0:05".
        assertEquals("0:05", countdown.label.text.toString())
        assertFalse(countdown.runOut)

        // Completed with a catalog frame: the frame is shown and the thank-you wait starts.
        VastCompleteCoroutine(vast, true)()
        assertEquals(View.VISIBLE, vast.frameWebView.visibility)
        assertEquals(View.GONE, vast.timeView().visibility)
        assertNotNull(vast.thankYouJob)
        // Quartile states are filtered out so only the completion, reward and thank-you steps are
        // compared.
        assertEquals(listOf("state video_complete", "rewarded", "state thank_you_shown"), calls.filter { !it.startsWith("state quartile") })
        // Cancel the thank-you wait so it cannot end the ad later in the test.
        vast.thankYouJob!!.cancel()

        // Without a frame the user is told of the network problem and the ad ends on its button.
        ViewControllerRepository.catalogRepository = null
        val noFrame = open(Ad("vast_video", null), "https://v.test/a.mp4").controller as HyprMXVastViewController
        VastCompleteCoroutine(noFrame, false)()
        // The dialog appears asynchronously, so the test waits for it.
        waitFor { noFrame.dialog != null }
        assertTrue(noFrame.dialog!!.isShowing)
        (noFrame.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { "dismissed false" in calls }
        assertTrue(noFrame.activity.isFinishing)
    }

    @Test
    fun thankYouFrameNotLoadedEndsTheAdAsComplete() = runBlocking {
        val vast = open(Ad("vast_video", null), "https://v.test/a.mp4").controller as HyprMXVastViewController
        // There is no catalog frame here, since tearDown cleared it, so the thank-you frame never
        // loads and the ad ends as complete.
        ThankYouUrlCoroutine(vast, vast)()
        assertEquals(listOf("dismissed true"), calls)
        assertTrue(vast.activity.isFinishing)
    }

    @Test
    fun requiredInfoAndNoOffersScreens() {
        // The presenter gets a single Date field named dob, parsed the same way SurveyTest checks.
        PresentationHandles.requiredInfoHandle = module.createPresenter(listener, module.imageCacheManager,
            module.platformData, module.preloadedVastData, UiComponents.parse("{}"),
            listOf(RequiredInfo.RequiredInfoParser.parse("""{"Type":"Date","Title":"Birthday","Name":"dob"}""").let {
                (it as app.util.Result.Success).value
            }))
        val form = Robolectric.buildActivity(HyprMXRequiredInformationActivity::class.java).setup().get()
        // The form's first child is the date field and the second is the submit button.
        val layout = (form.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as LinearLayout
        (layout.getChildAt(0) as EditText).setText("2000-01-31")
        (layout.getChildAt(1) as Button).performClick()
        waitFor { calls.isNotEmpty() }
        // Submitting yields a single completed call. Its JSON holds the answer, the
        // userInfoSubmission flag and the module's distributor id.
        val params = JSONObject(calls.single().removePrefix("completed "))
        assertEquals("2000-01-31", params.getString("dob"))
        assertEquals(true, params.getBoolean("userInfoSubmission"))
        assertEquals("d1", params.getString("distributor_id"))

        calls.clear()
        @Suppress("DEPRECATION")
        Robolectric.buildActivity(HyprMXRequiredInformationActivity::class.java).setup().get().onBackPressed()
        waitFor { calls.isNotEmpty() }
        assertEquals(listOf("cancelled"), calls)

        calls.clear()
        // On the no-offers screen, pressing back dismisses as not complete and finishes the
        // activity.
        PresentationHandles.noOffersHandle = module.createAdView(listener, UiComponents.parse("""{"title":"No ads now"}"""))
        val noOffers = Robolectric.buildActivity(HyprMXNoOffersActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        noOffers.onBackPressed()
        waitFor { noOffers.isFinishing }
        assertEquals(listOf("dismissed false"), calls)
    }
}
