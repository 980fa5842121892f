package com.hyprmx.android.sdk.activity

import analytics.AdProgressState
import analytics.AdProgressTracking

/**
 * Reports a video offer's playback (quartiles reached, completion, the thank-you frame) to the ad
 * progress tracking.
 */
class VideoTracking(private val tracking: AdProgressTracking) {
    /**
     * Count of quartiles already sent. It only grows, so no quartile is reported twice by one
     * instance.
     */
    private var quartilesReported = 0

    /** Progress at [position] of [duration] ms: each quartile newly reached is reported once. */
    suspend fun trackProgress(duration: Long, position: Long) {
        // A zero or negative duration would divide by zero, so such progress is ignored.
        if (duration <= 0) return
        // Example: duration 1000, position 600 gives 2400 / 1000 = 2. The cap at 3 keeps a
        // position at or past the end to three quartiles.
        val quartile = (position * 4 / duration).toInt().coerceAtMost(3)
        while (quartilesReported < quartile) {
            quartilesReported++
            tracking.updateAdProgressState(AdProgressState("quartile_$quartilesReported"))
        }
    }

    /**
     * Sends any quartiles not yet reached first, so they always come before "video_complete".
     */
    suspend fun completeVideo(duration: Int, position: Int) {
        trackProgress(duration.toLong(), position.toLong())
        tracking.updateAdProgressState(AdProgressState("video_complete"))
    }

    suspend fun onThankYouShown() = tracking.updateAdProgressState(AdProgressState("thank_you_shown"))
}
