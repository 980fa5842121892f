package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import g7.b_2

/**
 * Marks the ad as completed, dismisses an open dialog and tells the script the reward is earned.
 */
class AdCompletedCoroutine(private val controller: HyprMXBaseViewController) {
    suspend operator fun invoke():Unit = controller.run {
        HyprMXLog.d("adCompleted")
        // Flags are set before the dialog is dismissed and cleared, so no handler sees stale
        // state.
        controller.O(true)
        controller.H = true
        controller.J = true
        controller.I?.dismiss()
        controller.I = null
        controller.h.d(b_2.c)
        controller.activityResultListener.notifyAdRewarded()
    }
}
