/*
 * Finishes a VAST video ad once playback ends. It stops playback, records completion with video
 * and OM tracking, and grants the reward. It then hides the playback views and shows the catalog
 * frame web view, or takes a network error path when there is no frame HTML.
 */
package app.ui.coroutines

import android.view.View
import android.widget.Toast
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch

class VastCompleteCoroutine(private val controller: HyprMXVastViewController, private val showThankYou: Boolean) {

    suspend operator fun invoke() {
        controller.setPlaying(false)
        controller.stopPlaybackUpdates()
        controller.omTracker?.beginCompletion()
        // Duration and position are read before the video view is hidden, so completion is
        // recorded at the point where playback stopped.
        val duration = controller.videoView().duration
        val currentPosition = controller.videoView().currentPosition
        controller.videoTracking.completeVideo(duration, currentPosition)
        // The video played to its end: the reward is earned and the ad counts as finished.
        controller.activityResultListener.notifyAdRewarded()
        controller.setCompleted(true)
        // The thank-you event is tracked only when a thank-you screen was requested, and it falls
        // inside the OM completion that began above.
        if (showThankYou) {
            controller.videoTracking.onThankYouShown()
        }
        controller.omTracker?.endCompletion()
        controller.timeView().visibility = View.GONE
        controller.progressView?.visibility = View.GONE
        controller.videoControl?.visibility = View.GONE
        controller.threadAssert.runningOnMainThread()
        val frameHtml = controller.catalogFrame
        // With catalog frame HTML, the frame web view is shown and the thank-you URL coroutine's
        // job is kept in thankYouJob.
        if (frameHtml != null) {
            controller.frameWebView.visibility = View.VISIBLE
            controller.frameWebView.loadContent(frameHtml)
            controller.thankYouJob = controller.launch { ThankYouUrlCoroutine(controller, controller)() }
        } else if (!controller.activity.isFinishing) {
            controller.activity.let {
                Toast.makeText(
                    it.applicationContext,
                    "There was a problem with the network call.",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
            HyprMXLog.d("Error with call to catalog frame for vast")
            controller.launch { NetworkErrorCoroutine(controller)() }
        }
        // Both branches end by dismissing any dialog and hiding the video view.
        controller.dialog?.dismiss()
        if (controller.videoView().visibility == View.VISIBLE) controller.videoView().visibility = View.GONE
    }
}
