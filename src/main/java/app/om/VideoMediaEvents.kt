/*
 * Forwards video playback events to the media events object given at construction and logs each
 * one at debug level. Seven notify methods share one pattern: call c.b on mediaEvents.a, then
 * publish a fixed event name with null data through mediaEvents.a.e.c(). Any IllegalStateException
 * is logged instead of thrown. notifyStart and notifyAdUserInteraction call mediaEvents directly
 * and also log IllegalArgumentException. No state is kept between calls, so repeated or
 * out-of-order calls each publish again.
 */
package app.om

import app.media.VideoEvents
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.media.a
import com.iab.omid.library.jungroup.adsession.media.b_2
import com.iab.omid.library.jungroup.d.c

/**
 * Video Events
 */
internal class VideoMediaEvents(
    private val mediaEvents: b_2,
    private val volume: Float
) : VideoEvents {
    override suspend fun notifyProgress(position: Long) {
    }

    override suspend fun notifyLoaded() {
    }

    override suspend fun notifyImpression() {
    }

    override suspend fun notifyBufferStart() {
    }

    override suspend fun notifyBufferFinish() {
    }

    override suspend fun notifyVolumeChange() {
    }

    override suspend fun notifyFirstQuartile() {
        HyprMXLog.d("onFirstQuartile")

        // c.b runs first; if it throws, the publish line is skipped and only the error is logged.
        try {
            c.b(mediaEvents.a)
            // The null data means the event carries no data.
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "firstQuartile", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video firstQuartile with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyMidpoint() {
        HyprMXLog.d("onMidPoint")

        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "midpoint", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video midpoint with error msg - ${ise.localizedMessage}")
        }
    }

    /**
     * Nothing here orders the quartile events, so calling this before notifyFirstQuartile still
     * publishes it.
     */
    override suspend fun notifyThirdQuartile() {
        HyprMXLog.d("onThirdQuartile")

        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "thirdQuartile", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video thirdQuartile with error msg - ${ise.localizedMessage}")
        }
    }

    /**
     * Later pause, resume or skip calls are not blocked after complete; each still publishes.
     */
    override suspend fun notifyComplete() {
        HyprMXLog.d("onComplete")

        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "complete", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video complete with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyStart() {
        HyprMXLog.d("onStart")
        // reports the start with the configured volume
        try {
            // Passes the constructor's volume and the constant 1.0f; unlike the other events,
            // there is no c.b call first.
            mediaEvents.a(volume, 1.0f)
        } catch (iae: IllegalArgumentException) {
            HyprMXLog.e("Error notifying video start with error msg - ${iae.localizedMessage}")
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video start with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyPause() {
        HyprMXLog.d("onPause")

        // pause and resume are not paired here; a resume without a prior pause still publishes.
        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "pause", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video pause with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyResume() {
        HyprMXLog.d("onResume")

        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "resume", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video resume with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifySkip() {
        HyprMXLog.d("onSkip")

        // The published name is skipped, not skip, matching the log text below.
        try {
            c.b(mediaEvents.a)
            com.iab.omid.library.jungroup.b.f_2.a.a(mediaEvents.a.e.c(), "skipped", null)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video skipped with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyAdUserInteraction() {
        HyprMXLog.d("onClick")

        try {
            // Uses the one-argument a overload with the constant a.c rather than a named string
            // event.
            mediaEvents.a(a.c)
        } catch (ise: IllegalStateException) {
            HyprMXLog.e("Error notifying video adUserInteraction with error msg - ${ise.localizedMessage}")
        } catch (iae: IllegalArgumentException) {
            HyprMXLog.e("Error notifying video adUserInteraction with error msg - ${iae.localizedMessage}")
        }
    }
}
