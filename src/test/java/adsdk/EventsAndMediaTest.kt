/*
 * Tests four parts of the SDK. The first is the event bus, which turns script listener calls into
 * per-placement ad event flows. The second is the collector, which filters a shared flow by
 * placement. The third is the media URL validator, with its offline fallback and error reports.
 * The fourth is the gallery image saver. The coroutine tests each run their own supervisor scope
 * on Dispatchers.Default. They spin with short sleeps until a collector is subscribed, then spin
 * again until the expected events arrive or a bounded wait runs out. Each scope is cancelled at
 * the end, because collecting a shared flow never completes by itself.
 */
package adsdk

import analytics.ClientErrorController
import android.graphics.Bitmap
import android.os.Environment
import app.events.AdEvent
import app.events.ErrorEventFactory
import app.events.PictureEventFactory
import app.util.GalleryImageSaver
import app.util.MediaUrlValidator
import com.hyprmx.android.sdk.utility.ClientErrorType
import eventfilter.EventListener
import events.EventBusImpl
import js.JsEngineFactory
import eventfilter.FilterEventCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventsAndMediaTest {

    @Test
    fun scriptEventsReachTheirPlacementsFlowOnTheModulesBus() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val jsEngine = JsEngineFactory.create()
        val bus = EventBusImpl(jsEngine, scope)
        val received = mutableListOf<AdEvent>()
        scope.launch { bus.adEventFlow("banner_top").collect { synchronized(received) { received += it } } }
        // Wait until the collector launched above is subscribed, so the script's events are not
        // emitted before anyone listens.
        while (bus.adEventFlow("banner_top").subscriptionCount.value == 0) Thread.sleep(5)
        // The calls are a click for another placement, a click for banner_top and a removeAd call.
        // The expected result shows that the other placement's click is filtered out, while the
        // removeAd call reaches banner_top's flow as an EmptyEvent.
        jsEngine.evaluate("HYPRAdEventListener.onAdClicked('banner_bottom'); HYPRAdEventListener.onAdClicked('banner_top'); HYPRAdEventListener.removeAd()")
        var waits = 0
        // Poll at most 400 times at 5 ms each, about two seconds, stopping as soon as two events
        // are in.
        while (synchronized(received) { received.size } < 2 && waits++ < 400) Thread.sleep(5)
        // Comparing as sets checks which events arrived without fixing the order in which they
        // did.
        assertEquals(setOf(AdEvent.AdClickedEvent("banner_top"), AdEvent.EmptyEvent), synchronized(received) { received.toSet() })
        scope.cancel()
    }

    @Test
    fun collectorPassesItsPlacementsAndUntypedEventsUntilStopped() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val flow = MutableSharedFlow<AdEvent>()
        val received = mutableListOf<AdEvent>()
        // The collector takes its source flow and the scope it launches in; startCollecting then
        // names the one placement whose events pass.
        val collector = FilterEventCollector(flow, scope)
        collector.startCollecting(EventListener { synchronized(received) { received += it } }, "banner_top")
        runBlocking {
            // Sleeping inside runBlocking blocks only the test thread, while the collector
            // subscribes on Dispatchers.Default.
            while (flow.subscriptionCount.value == 0) Thread.sleep(5)
            flow.emit(PictureEventFactory.instance("banner_top", "https://cdn/p.png"))
            // This error belongs to banner_bottom and must be dropped by the banner_top filter.
            flow.emit(ErrorEventFactory.instance("banner_bottom", "other placement"))
            // An EmptyEvent carries no placement and still reaches the listener.
            flow.emit(AdEvent.EmptyEvent)
            var waits = 0
            while (synchronized(received) { received.size } < 2 && waits++ < 400) Thread.sleep(5)
            collector.stopCollecting()
            // This is emitted after stopCollecting, so it must not be delivered.
            flow.emit(ErrorEventFactory.instance("banner_top", "after stop"))
        }
        // Give any late delivery of the post-stop event time to show up before the exact list is
        // checked.
        Thread.sleep(100)
        // The factory call for a picture arrives as a StorePictureEvent. Order matters here
        // because a list is compared.
        assertEquals(listOf(AdEvent.StorePictureEvent("banner_top", "https://cdn/p.png"), AdEvent.EmptyEvent), received)
        scope.cancel()
    }

    @Test
    fun mediaUrlValidatedWithOfflineFallbackAndReports() {
        val reported = mutableListOf<String>()
        val errors = object : ClientErrorController {
            override fun reportError(errorType: ClientErrorType, errorMessage: String, severity: Int) {
                reported += errorMessage
            }
        }
        val json = JSONObject("""{"good":"https://cdn.test/v.mp4","bare":"cdn.test/v.mp4","spaces":"https://cdn.test/a b.mp4","empty":""}""")
        // The helper is fixed to this JSON and the "offline.mp4" fallback. Its report flag decides
        // whether a bad URL reaches the error controller.
        fun valid(key: String, report: Boolean = true) = MediaUrlValidator.getValidUrl(json, key, "offline.mp4", report, errors)
        assertEquals("https://cdn.test/v.mp4", valid("good"))
        // A missing key and an empty value both fall back, and neither reports anything, as the
        // empty report list checked below shows.
        assertEquals("offline.mp4", valid("missing"))
        assertEquals("offline.mp4", valid("empty"))
        // A URL without a scheme is invalid, but with report = false it only falls back silently.
        assertEquals("offline.mp4", valid("bare", report = false))
        assertEquals(listOf<String>(), reported)
        assertEquals("offline.mp4", valid("bare"))
        assertEquals("offline.mp4", valid("spaces"))
        // One report comes from each reporting call, and a URL with spaces gets a message distinct
        // from the plain invalid one.
        assertEquals(listOf("URL for bare is invalid", "URL for spaces contains invalid characters"), reported)
    }

    @Test
    fun imageSavedToGalleryAndScanned() {
        val context = RuntimeEnvironment.getApplication()
        val source = File(context.cacheDir, "offer.png")
        // Write a real 3×3 PNG so the source file has content for the saver to copy.
        source.outputStream().use { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // save returns the source path it was given, not the path of the copy.
        assertEquals(source.path, GalleryImageSaver(source.path, context).save())
        val pictures = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
        assert(File(pictures, "offer.png").length() > 0)
        // The last broadcast's data path is the copy's path, which is how the test checks that a
        // media scan was asked for.
        assertEquals(File(pictures, "offer.png").path, shadowOf(context).broadcastIntents.last().data?.path)
    }
}
