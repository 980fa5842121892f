package di

import analytics.ClientErrorController
import android.content.Context
import android.widget.VideoView
import app.controller.tasks.PlacementModule
import app.util.InternetConnectionDialog
import catalog.CatalogRepository
import com.hyprmx.android.sdk.activity.VideoTracking
import consent.ConsentController
import data.PlatformData
import data.PreloadedVastData
import measurement.PageTimeRecorder
import network.NetworkConnectionMonitor
import preload.CacheController

/**
 * The placement module as the view controllers read it: their names for the module's objects.
 */
interface ViewControllerModule : PlacementModule {
    val context: Context get() = applicationContext
    val vastUrl: String? get() = adIdentifier
    val placementRepository get() = placementController
    val reporter: ClientErrorController get() = errorCaptureController
    val consentRepository: ConsentController get() = consentController
    val adProgressTrackingCallbacks: PageTimeRecorder get() = pageTimeRecorder
    val adTracking: VideoTracking get() = VideoTracking(adProgressTracking)
    val viewState: NetworkConnectionMonitor get() = networkConnectionMonitor
    val bannerState: InternetConnectionDialog get() = internetConnectionDialog
    val adStateCache: CacheController get() = cacheController
    val platformCallbacks: PlatformData get() = platformData
    val vastSettings: PreloadedVastData get() = preloadedVastData
    val videoPlayer: (Context) -> VideoView get() = ::VideoView
    val viewControllerRepository: ViewControllerRepository get() = ViewControllerRepository
    val catalogRepository: CatalogRepository? get() = ViewControllerRepository.catalogRepository
    val creativeId: String? get() = null
    val catalogId: String? get() = null

    fun setCatalogFrameCache(catalogRepository: CatalogRepository?) {
        ViewControllerRepository.catalogRepository = catalogRepository
    }
}
