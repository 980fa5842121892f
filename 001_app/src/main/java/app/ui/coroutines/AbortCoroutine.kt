package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog
import g7.a_2

/**
 * Logs the abort, hands the matching state to the controller and then calls S().
 */
class AbortCoroutine(
    private val reason: String,
    private val controller: HyprMXBaseViewController,
) {
    suspend operator fun invoke():Unit = controller.run {
        HyprMXLog.d("abort($reason)")
        val state = controller.h

        // Only the exact reason "presentDialog" maps to a_2.d; any other string maps to a_2.g.
        if (reason == "presentDialog") {
            state.c(a_2.d)
        } else {
            state.c(a_2.g)
        }
        // Runs only after the state has been handed the matching value.
        controller.S()
    }
}
