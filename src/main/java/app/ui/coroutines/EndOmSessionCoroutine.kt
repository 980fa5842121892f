/*
 * Logs the call, then ends the omTracker session; the safe call does nothing when omTracker is
 * null.
 */
package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * End an open omTracker session
 */
class EndOmSessionCoroutine(private val controller: HyprMXBaseViewController) {
    suspend operator fun invoke():Unit = controller.run {
        HyprMXLog.d("endOMSession")
        controller.omTracker?.endSession()
    }
}
