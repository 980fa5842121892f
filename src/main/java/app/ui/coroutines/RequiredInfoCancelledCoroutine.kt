/*
 * Tells the controller's result listener that the required information screen was cancelled.
 */
package app.ui.coroutines

internal class RequiredInfoCancelledCoroutine(
    private val controller: RequiredInfoController
) {

    suspend operator fun invoke() {
        controller.activityResultListener.requiredInfoPresentationCancelled()
    }
}
