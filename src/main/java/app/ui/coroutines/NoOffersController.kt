package app.ui.coroutines

import ads.UiComponents
import kotlinx.coroutines.CoroutineScope
import presentation.ActivityResultListener
import kotlin.coroutines.CoroutineContext

/**
 * Holds the dependencies of the no-offers screen and runs its coroutines in the given scope.
 */
class NoOffersController(
    val activityResultListener: ActivityResultListener,
    val uiComponents: UiComponents,
    val scope: CoroutineScope
) : CoroutineScope {

    /**
     * Cancelling the supplied scope also cancels coroutines launched on this controller.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /** The screen was closed: the ad ends without completing. */
    suspend fun onClose() = activityResultListener.adDismissed(false)
}
