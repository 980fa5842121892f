/*
 * Every member has a default body, so a PlacementModule implementation gets these names without
 * writing them. Each getter reads the module's property at the moment it is called.
 */
package di

import analytics.ClientErrorController
import android.content.Context
import android.widget.VideoView
import app.controller.tasks.PlacementModule
import catalog.CatalogRepository
import com.hyprmx.android.sdk.activity.VideoTracking
import consent.ConsentController
import data.PreloadedVastData

/**
 * The placement module as the view controllers read it: their names for the module's objects.
 */
interface ViewControllerModule : PlacementModule {
    val context: Context get() = applicationContext
    val vastUrl: String? get() = adIdentifier
    val placementRepository get() = placementController
    val reporter: ClientErrorController get() = errorCaptureController
    val consentRepository: ConsentController get() = consentController
    /**
     * A new VideoTracking is built on every read, so two reads give two objects.
     */
    val adTracking: VideoTracking get() = VideoTracking(adProgressTracking)
    val vastSettings: PreloadedVastData get() = preloadedVastData
    /**
     * This is a factory, not a view: each call with a Context makes a new VideoView.
     */
    val videoPlayer: (Context) -> VideoView get() = ::VideoView
    val viewControllerRepository: ViewControllerRepository get() = ViewControllerRepository
    /**
     * This reads the shared repository object, so setCatalogFrameCache on any module changes what
     * every module returns here.
     */
    val catalogRepository: CatalogRepository? get() = ViewControllerRepository.catalogRepository
    val creativeId: String? get() = null
    val catalogId: String? get() = null

    fun setCatalogFrameCache(catalogRepository: CatalogRepository?) {
        ViewControllerRepository.catalogRepository = catalogRepository
    }
}
