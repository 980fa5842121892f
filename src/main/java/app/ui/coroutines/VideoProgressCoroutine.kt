/*
 * Feeds videoView's duration and current position to videoTracking in a fixed-period loop.
 */
package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.delay

/**
 * Reports the video progress every 500 ms.
 */
class VideoProgressCoroutine(private val controller: HyprMXVastViewController) {
    suspend operator fun invoke():Unit = controller.run {
        // The loop has no exit condition, so only cancellation at delay ends it.
        while (true) {
            videoTracking.trackProgress(videoView().duration.toLong(), videoView().currentPosition.toLong())
            delay(500L)
        }
    }
}
