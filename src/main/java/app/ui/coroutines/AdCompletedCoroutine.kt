package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import analytics.AdProgressStep

/**
 * Marks the ad as completed, dismisses an open dialog and tells the script the reward is earned.
 */
class AdCompletedCoroutine(private val controller: HyprMXBaseViewController) {
    suspend operator fun invoke():Unit = controller.run {
        HyprMXLog.d("adCompleted")
        // Flags are set before the dialog is dismissed and cleared, so no handler sees stale
        // state.
        controller.setCompleted(true)
        controller.adComplete = true
        controller.adEnded = true
        controller.dialog?.dismiss()
        controller.dialog = null
        controller.progressReporter.reportProgress(AdProgressStep.c)
        controller.activityResultListener.notifyAdRewarded()
    }
}
