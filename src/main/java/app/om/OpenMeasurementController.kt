/*
 * Declares the operations used on an Open Measurement ad session: implementations supply only
 * session storage through getAdSession and clearAdSession, plus createMediaEvents, and the default
 * methods act on whatever session is stored. Every default method except addFriendlyObstruction
 * casts the session to l and does nothing once its g flag is true. finishSession sets that flag
 * and removes the session from a registry that is reached through static fields and shared by all
 * sessions. It then clears the stored reference.
 */
package app.om

import android.view.View
import app.media.VideoEvents
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.b_2
import com.iab.omid.library.jungroup.adsession.g_2
import com.iab.omid.library.jungroup.adsession.l
import java.util.Collections

/**
 * Controller to interact with OM
 */
interface OpenMeasurementController {

    fun getAdSession(): b_2?

    fun clearAdSession(adSession: b_2?)

    fun finishSession() {
        val adSession = getAdSession()
        if (adSession != null) {
            val session = adSession as l
            if (!session.g) {
                session.d.clear()
                if (!session.g) {
                    session.c.clear()
                }
                // Setting g here makes a repeated finishSession and the other g-checking methods
                // skip this session.
                session.g = true
                val publisher = session.e
                com.iab.omid.library.jungroup.b.f_2.a.a(publisher.c(), "finishSession")
                val registry = com.iab.omid.library.jungroup.b.a.c
                // Read before the removals so the reset below runs only on the call that turns
                // registry.b() from true to false.
                val hadActiveSessions = registry.b()
                registry.a.remove(session)
                registry.b.remove(session)
                // the registry became inactive: reset the shared tracking state
                if (hadActiveSessions && !registry.b()) {
                    val manager = com.iab.omid.library.jungroup.b.g_2.a()
                    val walker = com.iab.omid.library.jungroup.walking.b_2.g
                    val handler = com.iab.omid.library.jungroup.walking.b_2.i
                    // Nulling i after removing callback k lets a later reset skip this step.
                    if (handler != null) {
                        handler.removeCallbacks(com.iab.omid.library.jungroup.walking.b_2.k)
                        com.iab.omid.library.jungroup.walking.b_2.i = null
                    }
                    walker.a.clear()
                    com.iab.omid.library.jungroup.walking.b_2.h.post(com.iab.omid.library.jungroup.walking.a(walker))
                    val sessionState = com.iab.omid.library.jungroup.b.b_2.d
                    sessionState.a_4 = false
                    sessionState.b = false
                    sessionState.c = null
                    val contentObserver = manager.d
                    contentObserver.a.contentResolver.unregisterContentObserver(contentObserver)
                }
                // e is nulled last because the report above and e.b() still use it.
                session.e.b()
                session.e = null
            }
        }
        // Called on every path, including when no session is stored or it is already finished.
        clearAdSession(null)
    }

    fun addFriendlyObstruction(
        friendlyObstruction: View,
        purpose: g_2,
        reason: String?
    ) {
        // There is no g check here; without a session nothing happens, and an
        // IllegalArgumentException from a() is logged, not rethrown.
        try {
            getAdSession()?.a(
                friendlyObstruction,
                purpose,
                reason
            )
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun removeFriendlyObstruction(
        friendlyObstruction: View
    ) {
        try {
            getAdSession()?.let {
                val session = it as l
                if (!session.g) {
                    if (friendlyObstruction == null) {
                        throw IllegalArgumentException("FriendlyObstruction is null")
                    }

                    // Removes from c the entry that session.a returns for the view; if it returns
                    // null, c is unchanged.
                    session.a(friendlyObstruction)?.let { registeredObstruction ->
                        session.c.remove(registeredObstruction)
                    }
                }
            }
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun clearFriendlyObstructions() {
        val adSession = getAdSession()
        if (adSession != null) {
            val session = adSession as l
            if (!session.g) {
                // Only c is cleared; d is kept, unlike in finishSession.
                session.c.clear()
            }
        }
    }

    fun registerAdView(adView: View) {
        val adSession = getAdSession()
        if (adSession != null) {
            val session = adSession as l
            if (!session.g) {
                com.iab.omid.library.jungroup.d.c.a(adView, "AdView is null")
                // Skips the update when session.b() already equals adView, so registering the same
                // view twice changes nothing.
                if (session.b() != adView) {
                    session.d = com.iab.omid.library.jungroup.e.a(adView)
                    val publisher = session.e
                    // The publisher gets a fresh System.nanoTime() stamp in e and a constant in d.
                    publisher.e = System.nanoTime()
                    publisher.d = com.iab.omid.library.jungroup.publisher.a.a.b
                    // Walks a read-only view of the registry's a collection and skips this session
                    // itself.
                    val sessions = Collections.unmodifiableCollection(com.iab.omid.library.jungroup.b.a.c.a)
                    if (sessions != null && !sessions.isEmpty()) {
                        // release the view from any other session that still holds it
                        for (other in sessions) {
                            if (other != session && other.b() == adView) {
                                other.d.clear()
                            }
                        }
                    }
                }
            }
        }
    }

    fun createMediaEvents(volume: Float): VideoEvents
}
