/*
 * Builds NoOffersController instances from the listener, UI components and scope given at
 * construction, so every controller gets those same three objects whatever activity is passed.
 */
package app.ui.coroutines

import ads.UiComponents
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import kotlinx.coroutines.CoroutineScope
import presentation.ActivityResultListener

internal class NoOffersControllerFactory(
    val activityResultListener: ActivityResultListener,
    val uiComponents: UiComponents,
    val scope: CoroutineScope
) : NoOffersControllerProvider {

    override fun create(activity: HyprMXNoOffersActivity): NoOffersController {
        return NoOffersController(
            activityResultListener,
            uiComponents,
            scope
        )
    }
}
