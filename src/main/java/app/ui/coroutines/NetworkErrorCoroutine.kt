package app.ui.coroutines

import app.util.NoConnectionDialog
import com.hyprmx.android.sdk.activity.HyprMXVastViewController
import kotlinx.coroutines.launch

/**
 * Tells the user the offer cannot go on; the ad ends when the dialog is closed.
 */
class NetworkErrorCoroutine(private val controller: HyprMXVastViewController) {
    suspend operator fun invoke() {
        val dialog = NoConnectionDialog()
        // The dialog's close action is not suspending, so endAd() is launched in the controller's
        // scope.
        dialog.showNoConnectionDialog(controller.activity) { controller.launch { controller.endAd() } }
        // Stored on the controller after showing, so other handlers can dismiss it later, for
        // example when the ad completes.
        controller.dialog = dialog.dialog
    }
}
