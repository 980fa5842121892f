package app.ui.coroutines

import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity

/**
 * Builds the controller of the required information screen.
 */
interface RequiredInfoControllerProvider {
    /**
     * Receives the activity that will host the screen; an implementation may ignore it, as the
     * factory does.
     */
    fun create(activity: HyprMXRequiredInformationActivity): RequiredInfoController
}
