package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import analytics.AdClosedAction

/**
 * Handles an event by flagging the controller and passing AdClosedAction.l to it.
 */
class EventCoroutine(
    private val controller: HyprMXBaseViewController,
) {
    suspend operator fun invoke():Unit = controller.run {
         // adEnded is set before closeAd is called with AdClosedAction.l.
         controller.adEnded = true
        controller.closeAd(AdClosedAction.l)
    }
}
