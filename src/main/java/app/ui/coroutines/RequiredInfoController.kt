package app.ui.coroutines

import survey.RequiredInfo
import ads.UiComponents
import app.util.ImageCacheController
import kotlinx.coroutines.CoroutineScope
import data.PlatformData
import data.PreloadedVastData
import presentation.ActivityResultListener
import kotlin.coroutines.CoroutineContext

/**
 * Holds the dependencies of the required information screen and runs its coroutines in the
 * given scope.
 */
class RequiredInfoController(
    val activityResultListener: ActivityResultListener,
    val imageCacheManager: ImageCacheController,
    val platformData: PlatformData,
    val preloadedVastData: PreloadedVastData,
    val uiComponents: UiComponents,
    val requiredInformation: List<RequiredInfo>,
    val scope: CoroutineScope
) : CoroutineScope {

    /**
     * Delegating to the supplied scope means coroutines launched on the controller are cancelled
     * with that scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
