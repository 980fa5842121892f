package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import com.hyprmx.android.sdk.utility.ClientErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reports an error if the thank you page has not finished loading after 8 seconds.
 */
class ThankYouUrlCoroutine(private val scope: CoroutineScope, private val controller: HyprMXVastViewController) {
    suspend operator fun invoke() {
        // Waits eight seconds once; it does not poll.
        delay(8000L)
        // Reports only if the scope is still active and progress is below 100.
        if (scope.isActive && controller.frameWebView.progress != 100) {
            controller.errorController.reportError(ClientErrorType.l, "Error loading the thank you page for vast.", 2)
            controller.onThankYouFrameFailed()
        }
    }
}
