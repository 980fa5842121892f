package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import g7.a_2

/**
 * Closes the ad through the controller.
 */
class CloseAdCoroutine(private val controller: HyprMXBaseViewController) {
    /**
     * Returns whatever C gives for a_2.k.
     */
    suspend operator fun invoke() = controller.C(a_2.k)
}
