package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import g7.a_2

/**
 * Handles an event by flagging the controller and passing a_2.l to it.
 */
class EventCoroutine(
    private val controller: HyprMXBaseViewController,
) {
    suspend operator fun invoke():Unit = controller.run {
         // J is set before C is called with a_2.l.
         controller.J = true
        controller.C(a_2.l)
    }
}
