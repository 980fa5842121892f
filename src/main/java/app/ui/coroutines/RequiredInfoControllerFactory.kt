/*
 * Creates a RequiredInfoController for the required information activity by passing along the
 * seven dependencies given at construction.
 */
package app.ui.coroutines

import survey.RequiredInfo
import ads.UiComponents
import app.util.ImageCacheController
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import kotlinx.coroutines.CoroutineScope
import data.PlatformData
import data.PreloadedVastData
import presentation.ActivityResultListener

/**
 * Creates the controller used by the HyprMXRequiredInformationActivity
 */
internal class RequiredInfoControllerFactory(
    val activityResultListener: ActivityResultListener,
    val imageCacheManager: ImageCacheController,
    val platformData: PlatformData,
    val preloadedVastData: PreloadedVastData,
    val uiComponents: UiComponents,
    val requiredInformation: List<RequiredInfo>,
    val scope: CoroutineScope
): RequiredInfoControllerProvider {

    /**
     * The activity argument is not passed on, so every controller built by one factory shares the
     * same listener, image cache, data objects, required information list and scope, and runs its
     * coroutines in that scope's context.
     */
    override fun create(activity: HyprMXRequiredInformationActivity): RequiredInfoController {
        return RequiredInfoController(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation,
            scope
        )
    }
}
