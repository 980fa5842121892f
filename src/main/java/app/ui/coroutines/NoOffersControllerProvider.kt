package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity

/**
 * Builds the controller of the no-offers screen.
 */
interface NoOffersControllerProvider {
    /**
     * Receives the no-offers activity that will host the controller.
     */
    fun create(activity: HyprMXNoOffersActivity): NoOffersController
}
