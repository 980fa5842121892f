package app.ui.coroutines

import android.view.View
import android.widget.Toast
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.launch

/**
 * Finishes VAST playback: records completion, hides the player views, then shows the catalog frame
 * or, with none, a network error.
 */
class VastCompleteCoroutine(private val controller: HyprMXVastViewController, private val showThankYou: Boolean) {

    suspend operator fun invoke() {
        controller.u0(false)
        controller.h0()
        controller.omTracker?.beginCompletion()
        // Duration and position are read before the player view is hidden at the end.
        val duration = controller.c0().duration
        val currentPosition = controller.c0().currentPosition
        controller.T.completeVideo(duration, currentPosition)
        // The video played to its end: the reward is earned and the ad counts as finished.
        controller.activityResultListener.notifyAdRewarded()
        controller.setCompleted(true)
        // The thank-you event is only reported when showThankYou is set, and before endCompletion.
        if (showThankYou) {
            controller.T.onThankYouShown()
        }
        controller.omTracker?.endCompletion()
        controller.Z().visibility = View.GONE
        controller.Y?.visibility = View.GONE
        controller.Z?.visibility = View.GONE
        controller.threadAssert.runningOnMainThread()
        val frameHtml = controller.C
        // With catalog frame HTML, the frame web view is shown and the thank-you URL coroutine's
        // job is kept in s0.
        if (frameHtml != null) {
            controller.i.visibility = View.VISIBLE
            controller.i.loadContent(frameHtml)
            controller.s0 = controller.launch { ThankYouUrlCoroutine(controller, controller)() }
        } else if (!controller.activity.isFinishing) {
            controller.activity?.let {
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
        controller.dialog?.dismiss()
        // The player view is hidden last, after completion data has been taken from it.
        if (controller.c0().visibility == View.VISIBLE) controller.c0().visibility = View.GONE
    }
}
