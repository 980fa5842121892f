package com.hyprmx.android.sdk.activity

import app.om.OpenMeasurementController

/**
 * The open-measurement session of an offer, as its view controller drives it.
 */
internal class OmTracker(private val session: OpenMeasurementController) {

    /** Ends the session. */
    fun endSession() = session.finishSession()

    /** The video has played to its end. */
    suspend fun beginCompletion() = session.createMediaEvents(1f).notifyComplete()

    /** The player's views are gone: they no longer obstruct the ad view. */
    fun endCompletion() = session.clearFriendlyObstructions()
}
