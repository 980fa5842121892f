/*
 * Tests the default open measurement controller logic through Holder, which keeps one session, and
 * also tests the video event wrapper and the coroutines that write and read the measurement
 * script. Sessions are built on a real WebView after Omid is activated. Each test checks what was
 * sent by reading the `sent` message list reached through EventBridge. It compares the list's size
 * or its tail before and after each call.
 */
package adsdk

import android.view.View
import android.webkit.WebView
import app.om.OpenMeasurementController
import app.om.NoOpVideoEvents
import app.om.OpenFileCoroutine
import app.om.PutFileToDiskCoroutine
import app.om.VideoMediaEvents
import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.b_2
import com.iab.omid.library.jungroup.adsession.c
import com.iab.omid.library.jungroup.adsession.d_2
import com.iab.omid.library.jungroup.adsession.e_2
import com.iab.omid.library.jungroup.adsession.f_2
import com.iab.omid.library.jungroup.adsession.g_2
import com.iab.omid.library.jungroup.adsession.h
import com.iab.omid.library.jungroup.adsession.i_2
import com.iab.omid.library.jungroup.adsession.l
import com.iab.omid.library.jungroup.b.a
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.iab.omid.library.jungroup.adsession.media.b_2 as MediaEvents
import com.iab.omid.library.jungroup.b.f_2 as EventBridge

@RunWith(RobolectricTestRunner::class)
class OpenMeasurementTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Holds one session, as the SDK's session classes do. */
    private class Holder(var session: b_2?) : OpenMeasurementController {
        // Holder only stores the session, so the shared controller logic does all the session
        // handling.
        override fun getAdSession() = session
        // finishSession leaves getAdSession() null afterwards, so the value handed here is what
        // empties the holder.
        override fun clearAdSession(adSession: b_2?) { session = adSession }
        // Media events are never needed here, so every volume gets a NoOpVideoEvents.
        override fun createMediaEvents(volume: Float) = NoOpVideoEvents()
    }

    /**
     * Activates Omid, then creates a session for the given WebView, cast to `l` so tests can read
     * its fields.
     */
    private fun session(webView: WebView): l {
        Omid.activate(context)
        val partner = Partner.createPartner("word-search", "1.0")
        return b_2.a(c.a(f_2.c, h.c, i_2.d, i_2.e, false),
            d_2(partner, webView, null, null, null, null, e_2.c)) as l
    }

    /**
     * The messages recorded so far, each a string starting with the event name.
     */
    private fun sent() = EventBridge.a.sent

    @Test
    fun sessionOnAWebViewWithObstructionsIsFinishedOnce() {
        val webView = WebView(context)
        val first = Holder(session(webView).also { it.a() })
        first.registerAdView(webView)
        assertTrue((first.session as l).b() === webView)
        val closeButton = View(context)
        first.addFriendlyObstruction(closeButton, g_2.a, "close button")
        // A second add of the same view, even with another reason, keeps a single entry.
        first.addFriendlyObstruction(closeButton, g_2.a, "again")
        assertEquals(1, (first.session as l).c.size)
        first.removeFriendlyObstruction(closeButton)
        assertEquals(0, (first.session as l).c.size)
        // A null reason is accepted, and clearFriendlyObstructions empties the list in one call.
        first.addFriendlyObstruction(View(context), g_2.a, null)
        first.clearFriendlyObstructions()
        assertEquals(0, (first.session as l).c.size)

        // A second session taking the same view takes it from the first.
        val second = Holder(session(webView).also { it.a() })
        val firstSession = first.session as l
        second.registerAdView(webView)
        // Registering the view with the second session leaves the first one without it.
        assertNull(firstSession.b())

        first.finishSession()
        assertNull(first.getAdSession())
        assertTrue(firstSession.g)
        // Finishing sends exactly one finishSession message as the latest one.
        assertEquals("finishSession", sent().last())
        assertTrue(a.c.b())
        val secondSession = second.session as l
        second.finishSession()
        assertFalse(a.c.b())
        assertNull(com.iab.omid.library.jungroup.walking.b_2.i)
        // Remember the count so the calls below can be shown to send nothing.
        val count = sent().size
        // A session that has already finished is put back into the holder. Finishing it again or
        // adding an obstruction must then send nothing and add nothing.
        second.session = secondSession
        second.finishSession()
        second.addFriendlyObstruction(View(context), g_2.a, null)
        assertEquals(count, sent().size)
        assertEquals(0, secondSession.c.size)
    }

    @Test
    fun videoEventsSentOnlyForAStartedSession() = runBlocking {
        val webView = WebView(context)
        val session = session(webView)
        // The wrapper is given volume 0.5.
        val events = VideoMediaEvents(MediaEvents(session), 0.5f)
        val before = sent().size
        // This quartile, sent before the session's a() call, adds no message.
        events.notifyFirstQuartile()
        assertEquals(before, sent().size)
        session.a()
        events.notifyStart()
        events.notifyFirstQuartile()
        events.notifyMidpoint()
        events.notifyAdUserInteraction()
        // Progress gets no entry in the expected list below, so it sends no message.
        events.notifyProgress(3)
        events.notifySkip()
        assertEquals(listOf("startSession", "start", "firstQuartile", "midpoint", "adUserInteraction", "skipped"),
            sent().drop(before).map { it.substringBefore(' ') })
        // With volume 0, notifyStart sends nothing, so "skipped" is still the latest message.
        VideoMediaEvents(MediaEvents(session), 0f).notifyStart()
        assertEquals("skipped", sent().last())
        // Finish the session through the controller logic so the test does not leave it open.
        Holder(session).finishSession()
    }

    @Test
    fun measurementScriptPutOnDiskReplacingEarlierFiles() = runBlocking {
        // Writing omsdk.js after old.js removes the earlier file, as the final check shows.
        PutFileToDiskCoroutine(context, "old.js", "old")()
        PutFileToDiskCoroutine(context, "omsdk.js", "var omid = 1;")()
        assertEquals("var omid = 1;", OpenFileCoroutine(context, "omsdk.js")().readText())
        assertFalse(OpenFileCoroutine(context, "old.js")().exists())
    }
}
