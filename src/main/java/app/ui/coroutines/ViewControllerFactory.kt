package app.ui.coroutines

import android.os.Bundle
import com.hyprmx.android.sdk.activity.HyprMXBaseViewController
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity

/**
 * Builds the view controller of one offer for the activity that shows it.
 */
interface ViewControllerFactory {
    /**
     * The listener is handed to whichever controller gets built. The bundle may be null.
     */
    fun createViewController(
        activity: HyprMXOfferViewerActivity,
        bundle: Bundle?,
        viewControllerListener: HyprMXBaseViewController.ViewControllerListener
    ): HyprMXBaseViewController
}
