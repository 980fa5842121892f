package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import analytics.AdClosedAction

/**
 * Closes the ad through the controller.
 */
class CloseAdCoroutine(private val controller: HyprMXBaseViewController) {
    /**
     * Returns whatever closeAd gives for AdClosedAction.k.
     */
    suspend operator fun invoke() = controller.closeAd(AdClosedAction.k)
}
