/*
 * Declares the object graph the SDK's controllers share: context and ids, the coroutine scope,
 * networking, the script engine, consent, caching, placements, bidding, events, and factories for
 * presenters and ad sessions. Nearly every member is read-only. Only presenter and omSession can
 * be reassigned, so a value written by one part is what every other reader then sees.
 */
package app.controller.tasks

import android.content.Context
import analytics.ClientErrorController
import app.concurrency.AppScope
import app.om.OpenMeasurementController
import app.ui.coroutines.NoOffersControllerProvider
import app.ui.coroutines.RequiredInfoControllerProvider
import app.ui.coroutines.ViewControllerFactory
import app.util.ImageCacheController
import app.util.ConsoleLog
import ads.Ad
import survey.RequiredInfo
import ads.UiComponents
import bidding.BiddingController
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.utility.StorePictureManager
import consent.ConsentController
import data.PlatformData
import data.PreloadedVastData
import events.EventBus
import initialization.InitializationController
import initialization.UpdateController
import js.JsEngine
import kotlinx.coroutines.flow.MutableSharedFlow
import network.NetworkController
import placement.PlacementController
import power.PowerSaveModeListener
import preferences.PreferenceController
import preload.CacheController
import preload.MraidController
import preload.PreloadController
import preload.RequestParameterManager
import presentation.ActivityResultListener
import presentation.AdStateTracker
import presentation.ExternalLinkHandler
import presenter.ActivePresenter
import analytics.AdProgressTracking
import tracking.EventController
import trampoline.TrampolineItem

/**
 * The SDK's shared object graph: what [SdkApplicationModule] builds and every controller reads.
 */
interface ApplicationModule {
    val applicationContext: Context
    val distributorId: String
    val userId: String
    val scope: AppScope
    val threadAssert: ThreadAssert
    val networkController: NetworkController
    val platformData: PlatformData
    val jsEngine: JsEngine
    /**
     * When the implementation is ClientErrorControllerImpl, constructing it registers it with
     * jsEngine, so the engine must exist before this controller is built.
     */
    val errorCaptureController: ClientErrorController
    val powerSaveModeListener: PowerSaveModeListener
    val cacheController: CacheController
    val preloadedVastData: PreloadedVastData
    val initializationController: InitializationController
    val mraidController: MraidController
    val preferenceController: PreferenceController
    val consentStatus: ConsentStatus
    val consentController: ConsentController
    val storageHelper: StorageHelper
    val eventController: EventController
    val placementController: PlacementController
    val imageCacheManager: ImageCacheController
    val preloadController: PreloadController
    val updateController: UpdateController
    /**
     * This is nullable and writable, so readers must handle the case where no presenter is set.
     */
    var presenter: ActivePresenter?
    val storePictureManager: StorePictureManager
    val consoleLog: ConsoleLog
    val biddingController: BiddingController
    val requestParameterManager: RequestParameterManager
    val eventBus: EventBus
    val externalLinkHandler: ExternalLinkHandler

    /** The open-measurement session, set once initOpenMeasurement has run (null when it failed). */
    var omSession: OpenMeasurementController?

    fun createPresenter(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheController,
        platformData: PlatformData,
        preloadedVastData: PreloadedVastData,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): RequiredInfoControllerProvider

    /** Asks the ad server for [placementName]'s catalog frame and keeps it for the offer's screen. */
    suspend fun loadCatalogFrame(placementName: String)

    /**
     * Unlike createPresenter, this takes no platform data, preloaded VAST data or required
     * information, only the activity-result listener and the UI components.
     */
    fun createAdView(activityResultListener: ActivityResultListener, uiComponents: UiComponents): NoOffersControllerProvider

    /** What the SDK knows of the ad on screen (the browser presenter reports to it). */
    fun getPresentationState(): presentation.PresentationState

    /**
     * Takes a module as a parameter, so a session can be built against a module other than the
     * receiver. The trampoline flow is a MutableSharedFlow, so the session can both emit to it and
     * collect from it. The caller supplies the progress tracker and the state tracker.
     */
    fun createAdSession(
        applicationModule: ApplicationModule,
        ad: Ad,
        activityResultListener: ActivityResultListener,
        adIdentifier: String?,
        placementName: String,
        catalogFrameParams: String,
        trampolineFlow: MutableSharedFlow<TrampolineItem>,
        adProgressTracking: AdProgressTracking,
        adStateTracker: AdStateTracker
    ): ViewControllerFactory
}
