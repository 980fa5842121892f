/*
 * Builds the SDK's shared object graph from one application Context, distributor ID and user ID.
 * Every constructor parameter has a default, and Kotlin evaluates defaults left to right, so each
 * default can use those before it; jsEngine, scope, networkController, platformData and
 * errorCaptureController feed most of the later ones. A caller may pass any single object instead,
 * and later defaults are then wired to that replacement. The body adds a catalog frame cache
 * filled by loadCatalogFrame through networkController and parameterController, one shared
 * presentation state, and factories that build presenters, no-offer views and ad sessions on the
 * shared scope. createAdSession wraps a given ApplicationModule with new per-session objects and
 * gives the result this module's catalog cache.
 */
package app.controller.tasks

import android.content.Context
import android.os.PowerManager
import app.concurrency.AppScope
import app.concurrency.ScopeFactory
import app.concurrency.ScopeName
import app.om.OpenMeasurementController
import app.ui.coroutines.NoOffersControllerFactory
import app.ui.coroutines.NoOffersControllerProvider
import app.ui.coroutines.RequiredInfoControllerProvider
import app.ui.coroutines.RequiredInfoControllerFactory
import app.ui.coroutines.ViewControllerFactory
import app.ui.coroutines.ViewControllerModuleWrapper
import app.util.ImageCacheController
import app.util.ConnectionInfo
import app.util.ConnectionInfoFactory
import app.util.ConsoleLog
import app.util.ConsoleLogImpl
import app.util.ImageCacheManager
import app.util.NoConnectionDialog
import app.util.StorePictureManagerImpl
import android.net.Uri
import catalog.CatalogRepository
import com.hyprmx.android.sdk.utility.HyprMXProperties
import app.util.NativeTimerBridge as TimerController
import app.util.NativeTimerBridge as TimerControllerImpl
import presentation.ActivityResultListener
import presentation.AdStateTracker
import presentation.ExternalLinkHandler
import presentation.ExternalLinkHandlerImpl
import ads.Ad
import survey.RequiredInfo
import ads.UiComponents
import network.JsNetworkController
import network.JsNetworkControllerImpl
import network.NetworkController
import network.NetworkControllerImpl
import network.NetworkConnectionMonitorFactory
import js.JsEngine
import js.JsEngineFactory
import js.JsEngineImpl
import power.PowerSaveModeListener
import power.PowerSaveModeListenerFactory
import preload.CacheController
import preload.CacheControllerImpl
import preload.MraidController
import preload.PreloadController
import preload.RequestParameterManager
import preload.RequestParameterManagerFactory
import data.DataSourceList
import data.PlatformData
import data.PreloadedMraidData
import data.PreloadedVastData
import data.PreloadedVastDataImpl
import initialization.InitializationController
import initialization.InitializationControllerImpl
import initialization.UpdateController
import initialization.UpdateControllerImpl
import preferences.LocalStorageController
import preferences.PreferenceController
import preferences.PreferenceControllerImpl
import consent.ConsentController
import consent.ConsentControllerImpl
import placement.PlacementController
import placement.PlacementControllerImpl
import analytics.AdProgressTracking
import analytics.ClientErrorController as ErrorCaptureController
import analytics.ClientErrorControllerImpl as ErrorCaptureControllerImpl
import tracking.EventController
import tracking.EventControllerFactory
import analytics.ParameterController
import analytics.ParameterControllerImpl
import bidding.BiddingController
import bidding.BiddingControllerFactory
import events.EventBus
import events.EventBusImpl
import measurement.PageTimeRecorderImpl
import measurement.VideoTrackingDelegateImpl
import trampoline.TrampolineItem
import presenter.ActivePresenter
import com.hyprmx.android.sdk.assert_.DefaultThreadAssert
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.utility.StorePictureManager
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Module that creates and holds the SDK's shared controllers.
 *
 * @param applicationContext [Context] used to create this module.
 * @param distributorId the distributor ID
 * @param userId the user ID
 */
class SdkApplicationModule(
    override val applicationContext: Context,
    override val distributorId: String,
    override val userId: String,
    override val scope: AppScope = ScopeFactory.createScope(ScopeFactory.defaultContext(), ScopeName("HyprMXController")),
    override val threadAssert: ThreadAssert = DefaultThreadAssert(),
    override val networkController: NetworkController = NetworkControllerImpl(applicationContext),
    connectionInfo: ConnectionInfo = ConnectionInfoFactory.create(applicationContext),
    override val platformData: PlatformData =
        PlatformData(applicationContext, distributorId, userId, connectionInfo = connectionInfo),
    override val jsEngine: JsEngine = JsEngineFactory.create(),
    override val errorCaptureController: ErrorCaptureController = ErrorCaptureControllerImpl(
        queryParams = platformData,
        jsEngine = jsEngine,
        networkController = networkController,
        threadAssert = threadAssert,
        scope = scope
    ).also {
        // Register the error controller with the JS engine and the thread assert.
        (jsEngine as JsEngineImpl).errorController = it
        /**
         * This also block belongs to the default value, so it runs only when
         * errorCaptureController is left to default. A caller-supplied controller is not
         * registered with jsEngine or threadAssert here. Because the block runs while the defaults
         * are still being built, the registration is done before cacheController,
         * initializationController and the other later defaults receive errorCaptureController.
         */
        threadAssert.clientErrorController = it
    },
    override val powerSaveModeListener: PowerSaveModeListener = PowerSaveModeListenerFactory.create(
        applicationContext,
        applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager,
        scope
    ),
    override val cacheController: CacheController = CacheControllerImpl(
        errorController = errorCaptureController,
        context = applicationContext,
        networkController = networkController,
        scope = scope,
        threadAssert = threadAssert
    ),
    override val preloadedVastData: PreloadedVastData =
        PreloadedVastDataImpl(cacheController = cacheController),
    override val initializationController: InitializationController =
        InitializationControllerImpl(
            jsEngine,
            platformData,
            errorCaptureController,
            applicationContext,
            scope,
            threadAssert
        ),
    override val mraidController: MraidController =
        MraidController(context = applicationContext, errorController = errorCaptureController, scope = scope),
    override val preferenceController: PreferenceController = PreferenceControllerImpl(
        applicationContext,
        jsEngine,
        scope,
        threadAssert
    ),
    override val consentStatus: ConsentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN,
    override val consentController: ConsentController = ConsentControllerImpl(
        jsEngine,
        consentStatus,
        scope
    ),
    override val storageHelper: StorageHelper = FileStorageHelper(applicationContext),
    localStorageController: LocalStorageController = LocalStorageController(applicationContext, jsEngine),
    preloadedMraidData: PreloadedMraidData =
        PreloadedMraidData(mraidController = mraidController),
    override val eventController: EventController = EventControllerFactory.create(
        jsEngine,
        distributorId,
        userId,
        platformData,
        errorCaptureController,
        networkController,
        threadAssert
    ),
    override val placementController: PlacementController = PlacementControllerImpl(
        jsEngine = jsEngine,
        queryParams =
        DataSourceList(
            arrayOf(
                platformData,
                preloadedVastData,
                preloadedMraidData
            )
        )
    ),
    private val parameterController: ParameterController =
        ParameterControllerImpl(
            applicationContext,
            jsEngine,
            platformData,
            preloadedVastData,
            preloadedMraidData,
            preloadedVastData,
            powerSaveModeListener,
            connectionInfo,
            scope
        ),
    override val imageCacheManager: ImageCacheController =
        ImageCacheManager(
            context = applicationContext,
            networkController = networkController
        ),
    override val preloadController: PreloadController = PreloadController(
        jsEngine = jsEngine,
        errorController = errorCaptureController,
        cacheController = cacheController,
        mraidController = mraidController,
        imageCacheManager = imageCacheManager,
        applicationContext = applicationContext,
        scope = scope
    ),
    override val updateController: UpdateController =
        UpdateControllerImpl(networkController, storageHelper, errorCaptureController),
    override var presenter: ActivePresenter? = null,
    override val storePictureManager: StorePictureManager =
        StorePictureManagerImpl(),
    override val consoleLog: ConsoleLog = ConsoleLogImpl(jsEngine),
    timerController: TimerController = TimerControllerImpl(jsEngine, scope),
    jsNetworkController: JsNetworkController =
        JsNetworkControllerImpl(networkController, jsEngine, scope),
    override val biddingController: BiddingController =
        BiddingControllerFactory.create(jsEngine),
    override val requestParameterManager: RequestParameterManager =
        RequestParameterManagerFactory.create(jsEngine),
    override val eventBus: EventBus =
        EventBusImpl(jsEngine, scope),
    override val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(eventBus, jsEngine, scope)
) : ApplicationModule {

    // Starts as null and is not set anywhere in this class. Any code that reads it must handle the
    // null case.
    override var omSession: OpenMeasurementController? = null

    // A single instance is created for each module, and getPresentationState returns this same
    // object on every call. Every caller therefore reads and changes one shared state and never
    // gets a new copy.
    private val presentationState = presentation.DefaultPresentationState()

    /** The catalog frames of the placements, one cache that every ad session's view controllers read. */
    private val catalogFrameCache = CatalogRepository()

    // A request that fails or finds no frame keeps nothing.
    override suspend fun loadCatalogFrame(placementName: String) {
        // The placement name is percent-encoded with Uri.encode so that it stays a single path
        // segment. For example, "top banner/2" becomes "top%20banner%2F2", and a slash in the name
        // cannot add another path level. The request body is whatever
        // parameterController.getCatalogFrameParams builds for the same placement.
        val response = networkController.post("${HyprMXProperties.baseUrl}/catalog_frames/${Uri.encode(placementName)}",
            parameterController.getCatalogFrameParams(placementName))
        // Only a successful response writes to the cache. A later success for the same placement
        // replaces the earlier frame. A failed request leaves any frame stored before it in place
        // and does not remove it.
        if (response.isSuccessful) catalogFrameCache[placementName] = response.body
    }

    // Always returns the presentationState field, so all callers share one state object.
    override fun getPresentationState(): presentation.PresentationState = presentationState

    override fun createPresenter(
        activityResultListener: ActivityResultListener,
        imageCacheManager: ImageCacheController,
        platformData: PlatformData,
        preloadedVastData: PreloadedVastData,
        uiComponents: UiComponents,
        requiredInformation: List<RequiredInfo>
    ): RequiredInfoControllerProvider {
        // Builds a new factory on every call. Its imageCacheManager, platformData and
        // preloadedVastData parameters hide the module properties that have the same names, so the
        // factory uses the caller's objects. The coroutine scope still comes from this module, so
        // work started by the factory runs on the shared SDK scope.
        return RequiredInfoControllerFactory(
            activityResultListener,
            imageCacheManager,
            platformData,
            preloadedVastData,
            uiComponents,
            requiredInformation,
            scope
        )
    }
    override fun createAdView(activityResultListener: ActivityResultListener, uiComponents: UiComponents): NoOffersControllerProvider {
        // Like createPresenter, this returns a new factory on every call. The factory is tied to
        // the module's shared scope, not to a scope that the caller owns.
        return NoOffersControllerFactory(activityResultListener, uiComponents = uiComponents, scope = scope)
    }

    // The shared objects of the session, and the eventController and scope given to
    // PageTimeRecorderImpl, come from the applicationModule argument and not from this instance.
    // The catalog frame cache is different: every wrapper receives this module's one
    // catalogFrameCache. As a result, all sessions read the frames that loadCatalogFrame stores,
    // whichever module they wrap.
    override fun createAdSession(
        applicationModule: ApplicationModule,
        ad: Ad,
        activityResultListener: ActivityResultListener,
        adIdentifier: String?,
        placementName: String,
        catalogFrameParams: String,
        trampolineFlow: MutableSharedFlow<TrampolineItem>,
        adProgressTracking: AdProgressTracking,
        adStateTracker: AdStateTracker
    ): ViewControllerFactory {
        // The placement module wraps applicationModule and adds the ad-specific objects on top, so
        // anything not overridden there resolves to the shared instance. The recorder, tracker,
        // dialog, monitor and delegate created here are new for each session and are not reused by
        // later calls. The caller's adProgressTracking is passed on to the placement.
        return ViewControllerModuleWrapper(
            PlacementApplicationModule(
                applicationModule,
                ad,
                activityResultListener,
                adIdentifier,
                placementName,
                catalogFrameParams,
                PageTimeRecorderImpl(applicationModule.eventController, applicationModule.scope),
                trampolineFlow,
                adProgressTracking,
                NoConnectionDialog(),
                NetworkConnectionMonitorFactory.create(applicationModule.applicationContext),
                VideoTrackingDelegateImpl(),
                adStateTracker,
            )).also { it.setCatalogFrameCache(catalogFrameCache) }
    }
}
