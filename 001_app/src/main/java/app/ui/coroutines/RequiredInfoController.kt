package app.ui.coroutines

import ads.RequiredInfoItem
import ads.UiComponents
import cache.ImageCacheManager
import kotlinx.coroutines.CoroutineScope
import params.PlatformData
import params.PreloadedVastData
import presentation.ActivityResultListener
import kotlin.coroutines.CoroutineContext

/**
 * Holds the dependencies of the required information screen and runs its coroutines in the
 * given scope.
 */
internal class RequiredInfoController(
    val activityResultListener: ActivityResultListener,
    val imageCacheManager: ImageCacheManager,
    val platformData: PlatformData,
    val preloadedVastData: PreloadedVastData,
    val uiComponents: UiComponents,
    val requiredInformation: List<RequiredInfoItem>,
    val scope: CoroutineScope
) : CoroutineScope {

    /**
     * Delegating to the supplied scope means coroutines launched on the controller are cancelled
     * with that scope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
