/*
 * Implements OpenMeasurementController for a WebView ad whose session is built from JSON session
 * data. registerAdView creates the session and keeps it in adSession, which the interface's
 * default methods reach through getAdSession. An IllegalArgumentException during creation is
 * logged. The shared view registration then runs, and a() is called on the session if one exists.
 */
package app.om

import android.view.View
import android.webkit.WebView
import app.api.getStringOrNull
import app.media.VideoEvents
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.b_2
import com.iab.omid.library.jungroup.adsession.c
import com.iab.omid.library.jungroup.adsession.d_2
import com.iab.omid.library.jungroup.adsession.e_2
import com.iab.omid.library.jungroup.adsession.f_2
import com.iab.omid.library.jungroup.adsession.h
import com.iab.omid.library.jungroup.adsession.i_2
import com.iab.omid.library.jungroup.adsession.j
import org.json.JSONObject

/**
 * OM SDK AdSession
 */
internal class OpenMeasurementAdSession(
    private val omPartner: j,
    private val sessionData: String
) : OpenMeasurementController {
    private var adSession: b_2? = null

    override fun getAdSession(): b_2? = adSession

    /**
     * Stores the argument as is, so finishSession's call with null drops the session.
     */
    override fun clearAdSession(adSession: b_2?) {
        this.adSession = adSession
    }

    override fun registerAdView(adView: View) {
        // sessionData must be JSON with a boolean forVideo; parse errors throw JSONException,
        // which the try below does not catch.
        val json = JSONObject(sessionData)
        val forVideo = json.getBoolean("forVideo")
        val customData = json.getStringOrNull("customData")

        val impressionType = if (forVideo) {
            i_2.d
        } else {
            i_2.e
        }

        // adView must be a WebView, or the cast throws before any session is built.
        val webView = adView as WebView
        try {
            com.iab.omid.library.jungroup.d.c.a(omPartner, "Partner is null")
            com.iab.omid.library.jungroup.d.c.a(webView, "WebView is null")
            // Rejected customData is caught below, so adSession keeps its previous value.
            if (customData != null && customData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val context = d_2(
                omPartner,
                webView,
                null,
                null,
                null,
                customData,
                e_2.c
            )
            this.adSession = b_2.a(
                c.a(
                    f_2.c,
                    h.c,
                    i_2.d,
                    impressionType,
                    false
                ),
                context
            )
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error creating or configuring open measurement ad session: ${e.localizedMessage}")
        }

        // Runs even after a failed creation; the default method then does nothing if adSession is
        // null.
        super.registerAdView(adView)

        // starts the ad session
        this.adSession?.a()
    }

    override fun createMediaEvents(volume: Float): VideoEvents {
        return NoOpVideoEvents()
    }
}
