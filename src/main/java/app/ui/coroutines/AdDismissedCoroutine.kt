/*
 * Forwards the dismissal and its activity-result flag to the controller's activity result
 * listener.
 */
package app.ui.coroutines

/**
 * Handles the ad being dismissed.
 */
class AdDismissedCoroutine(private val controller: RequiredInfoController, private val activityResult:Boolean) {
    suspend operator fun invoke() = controller.activityResultListener.adDismissed(activityResult)
}
