package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import analytics.AdClosedAction

/**
 * Logs the abort, hands the matching state to the controller and then calls endAd().
 */
class AbortCoroutine(
    private val reason: String,
    private val controller: HyprMXBaseViewController,
) {
    suspend operator fun invoke():Unit = controller.run {
        HyprMXLog.d("abort($reason)")
        val state = controller.progressReporter

        // Only the exact reason "presentDialog" maps to AdClosedAction.d; any other string maps to AdClosedAction.g.
        if (reason == "presentDialog") {
            state.reportClosed(AdClosedAction.d)
        } else {
            state.reportClosed(AdClosedAction.g)
        }
        // Runs only after the state has been handed the matching value.
        controller.endAd()
    }
}
