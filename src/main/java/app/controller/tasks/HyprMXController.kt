package app.controller.tasks

import android.annotation.TargetApi
import android.content.Context
import android.os.Build

import app.events.AdEvent
import app.banner.BannerEvent
import app.bidding.BidDelegate
import app.fullscreen.FullscreenEvent
import app.om.DefaultOpenMeasurementController
import app.parameters.ParameterCollection
import placement.PlacementImpl
import placement.PlacementImpl.PlacementDelegate
import app.presentation.DefaultAdStateTracker
import presentation.PresentationController as DefaultPresentationController
import presentation.PresentationController
import app.presentation.PresentationDelegator
import app.updates.InitializationHandler
import app.updates.UpdateCoreJsResponse
import app.updates.UpgradeResponse
import app.webview.WebViewEvent

import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.utility.HyprMXLog

import com.iab.omid.library.jungroup.Omid
import com.iab.omid.library.jungroup.adsession.Partner

import java.io.FileNotFoundException

import org.json.JSONException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Instance of a HyprMX SDK, this would be the primary way for a developer to bring in the HyprMX
 * SDK into their app.
 */
class HyprMXController constructor(
    context: Context,
    distributorId: String,
    userId: String,
    consentStatus: ConsentStatus,
    val applicationModule: ApplicationModule = SdkApplicationModule(
        applicationContext = context.applicationContext,
        distributorId = distributorId,
        userId = userId,
        consentStatus = consentStatus
    )
) : ApplicationModule by applicationModule,
    InitializationHandler,
    PlacementDelegate,
    PresentationDelegator,
    BidDelegate by applicationModule.biddingController,
    CoroutineScope by applicationModule.scope {

    /**
     * Handles the UI presentation of ads for this controller.
     */
    lateinit var presentationController: PresentationController

    /**
     * The javascript core for this session of the sdk
     */
    lateinit var coreJS: String

    /**
     * The state of the HyprMXController during the lifecycle of it's initialization.
     */
    var state: HyprMXState = HyprMXState.NOT_INITIALIZED
        private set

    /**
     * Close relevant storage which may still hold resources.
     */
    fun closeStorage() {
        jsEngine.close()
    }

    /**
     * Deletes any locally stored files and ends necessary processes for controller cleanup
     */
    suspend fun cleanup() {
        // Cache files are deleted and the cache closed on the IO dispatcher because both touch
        // disk; they finish before the steps below, which run on the caller's context.
        withContext(Dispatchers.IO) {
            cacheController.cleanupLocalStorage()
            cacheController.close()
        }

        // Presenters are told of reinitialization before storage is closed and appScope is
        // cancelled, since the emits run in this coroutine and listeners may still read state that
        // the later steps tear down.
        notifyPresentersOfReinitialization()
        storageHelper.clearJSFiles()
        powerSaveModeListener.unregister()
        closeStorage()
        // Cancelling appScope last stops every coroutine started through launch on this
        // controller, so none of the endpoint or showAd calls run after cleanup.
        scope.cancel()
    }

    /**
     * Update JS to given.
     */
    suspend fun updateJavascript(js: String, version: Long): InitResult =
        when (val updateCoreJsResponse =
            updateController.updateCoreJs(js, this, consentStatus, version)
        ) {
            is UpdateCoreJsResponse.Success -> {
                // Redirect hands back a different controller built on the new core; the caller is
                // expected to switch to it instead of using this one.
                InitResult.Redirect(updateCoreJsResponse.controller)
            }

            else -> {
                // When the new core cannot be installed the current controller stays in use; the
                // rollback's placements are parsed here so it can still serve ads, and only a
                // failed rollback reports Failure.
                val placements = initializationController.rollback(errorMessage = "Could not go to the new version")

                when (placements) {
                    is UpgradeResponse.Success -> {
                        initializePlacements(placements.placements)

                        InitResult.Success
                    }

                    else -> {
                        InitResult.Failure
                    }
                }
            }
        }

    /**
     * Initialize this instance of the SDK
     * @param jsOverride used for upgrades only
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    suspend fun initialize(jsOverride: String?): InitResult {
        imageCacheManager.prepare()
        updateState(HyprMXState.INITIALIZING)

        presentationController = DefaultPresentationController(
            applicationModule,
            userId,
            errorCaptureController,
            applicationContext,
            jsEngine,
            this,
            platformData,
            powerSaveModeListener,
            threadAssert,
            scope,
            DefaultAdStateTracker()
        )
        storageHelper.prepare()

        try {
            // A non-null jsOverride is used as-is and skips the disk load, so a missing core file
            // only fails a non-upgrade start.
            coreJS = jsOverride ?: storageHelper.loadCoreJS()
        } catch (e: FileNotFoundException) {
            HyprMXLog.e("Failed to find file exception: ${e.localizedMessage}")
            updateState(HyprMXState.INITIALIZATION_FAILED)
            return InitResult.Failure
        }

        // The shared JS must load before any controller below runs, because they all execute
        // against this core; a false result stops initialization before platform data or sessions
        // are touched.
        val loadedSharedFile = jsEngine.loadSharedJS(coreJS)
        if (!loadedSharedFile) {
            HyprMXLog.e("There was a failure loading the shared JS")
            updateState(HyprMXState.INITIALIZATION_FAILED)
            return InitResult.Failure
        } else {
            HyprMXLog.d("Shared JS successfully loaded")
        }

        platformData.initialize(applicationContext)
        cacheController.setUrlProvider(networkController)

        withContext(Dispatchers.Main) {
            imageCacheManager.loadImageMap(this@HyprMXController)
        }

        consentController.initialize()
        preloadController.initialize()

        // Only a normal start may follow an upgrade or rollback; an upgrade start goes through
        // initializeFromUpgrade, which treats either request as failure, so a new core can never
        // chain into another swap.
        val initializationResult = if (jsOverride == null) {
            initializeBase()
        } else {
            initializeFromUpgrade()
        }

        if (initializationResult is InitResult.Failure) {
            updateState(HyprMXState.INITIALIZATION_FAILED)
        } else {
            updateState(HyprMXState.INITIALIZATION_COMPLETE)

            // The override is written to disk only after initialization succeeded, so a core that
            // fails to initialize is never persisted and the next cold start still loads the
            // previous file.
            if (jsOverride != null) {
                HyprMXLog.d("writeCoreJSToFile")

                val writeResult = storageHelper.writeCoreJS(jsOverride)

                // State has already been set to INITIALIZATION_COMPLETE here, so a write failure
                // returns Failure while state still reads complete.
                if (!writeResult) {
                    HyprMXLog.e("There was a failure storing the core to disk")
                    return InitResult.Failure
                } else {
                    HyprMXLog.d("Successfully save update.")
                }
            }
        }

        // Errors raised inside the JS during startup are checked last and override any earlier
        // result, including Success or Redirect, and force the failed state.
        return if (jsEngine.hasUncaughtErrors()) {
            HyprMXLog.e("Uncaught errors detected while initializing.  Returning failure.")
            updateState(HyprMXState.INITIALIZATION_FAILED)
            InitResult.Failure
        } else {
            initializationResult
        }
    }

    /**
     * Creates an initialization success/error response
     * @return the response code for updating the SDK
     */
    suspend fun initializeBase(): InitResult {
        val result = initializationController.initialize(
            controller = this,
            loaders = ParameterCollection(
                platformData,
                preloadedVastData
            )
        )

        return when (result) {
            is UpgradeResponse.Upgrade -> {
                updateJavascript(result.js, result.version)
            }

            is UpgradeResponse.Rollback -> {
                rollbackCoreJS()
            }

            is UpgradeResponse.Success -> {
                initializePlacements(result.placements)

                InitResult.Success
            }

            is UpgradeResponse.Failure -> {
                InitResult.Failure
            }
        }
    }

    /**
     * Creates an initialization success/error response for initializing from an upgrade
     * @return the response code for updating the SDK
     */
    suspend fun initializeFromUpgrade(): InitResult {
        val upgradeResult = initializationController.initialize(
            controller = this,
            loaders = ParameterCollection(
                platformData,
                preloadedVastData
            )
        )

        return when (upgradeResult) {
            is UpgradeResponse.Upgrade -> {
                HyprMXLog.e("Upgrade called during upgrade.")

                InitResult.Failure
            }

            is UpgradeResponse.Rollback -> {
                HyprMXLog.e("Rollback called during upgrade.")

                InitResult.Failure
            }

            is UpgradeResponse.Success -> {
                initializePlacements(upgradeResult.placements)

                InitResult.Success
            }

            is UpgradeResponse.Failure -> {
                HyprMXLog.e("Initialization failed during upgrade.")

                InitResult.Failure
            }
        }
    }

    /**
     * Parses the given placements and hands them to the placement controller
     * @param placements the placements JSON
     */
    suspend fun initializePlacements(placements: String) {
        // A malformed placements string is logged and swallowed, so initialization still reports
        // Success with whatever the placement controller kept.
        try {
            placementController.updatePlacements(placements, this)
        } catch (e: JSONException) {
            HyprMXLog.e("Exception parsing placements")
        }
    }

    /**
     * Propagates the SDK's new initialization state to all currently registered presenters
     */
    suspend fun notifyPresentersOfReinitialization() {
        // Every known placement gets the Reinitialized event on all four flows, so ad, fullscreen,
        // web view and banner listeners each learn the old session is gone; with no placements
        // nothing is emitted.
        val states = placementController.placements
        for (state in states) {
            eventBus.adEventFlow(state.name).emit(AdEvent.Reinitialized)
            eventBus.fullscreenEventFlow(state.name).emit(FullscreenEvent.Reinitialized)
            eventBus.webViewEventFlow(state.name).emit(WebViewEvent.Reinitialized)
            eventBus.bannerEventFlow(state.name).emit(BannerEvent.Reinitialized)
        }
    }

    /**
     * Goes to the core JS before the update
     */
    internal suspend fun rollbackCoreJS(): InitResult {
        val result = updateController.rollbackCoreJs(this, consentStatus)
        return if (result is UpdateCoreJsResponse.Success) {
            InitResult.Redirect(result.controller)
        } else {
            InitResult.Failure
        }
    }

    /**
     * Preloads a given placement given the name that it's been given.
     * @param placementName specifies the name of the placement
     */
    override fun loadAd(placementName: String) {
        placementController.loadAd(placementName)
    }

    /**
     * Determines if a given placement is available
     * @param placementName is the name of the placement
     */
    override fun isAdAvailable(placementName: String): Boolean =
        placementController.isAdAvailable(placementName)

    /**
     * Get a placement by its name
     * @param placementName is the name of the placement that's been set
     */
    override fun getPlacement(placementName: String): Placement {
        // Calling before initialization completes only logs a warning; the placement controller is
        // still asked and its result returned.
        if (state != HyprMXState.INITIALIZATION_COMPLETE) {
            HyprMXLog.w(
                "HyprMX is not initialized.  Please call HyprMX.initialize and wait " +
                    "for HyprMXInitializationListener.setInitializationComplete to proceed"
            )
        }
        return placementController.getPlacement(placementName)
    }

    /**
     * Initializes the open measurement sdk
     */
    override fun initOpenMeasurement(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        applicationModule.threadAssert.runningOnMainThread()
        val context = applicationModule.applicationContext
        val networkController = applicationModule.networkController
        val threadAssert = applicationModule.threadAssert
        val appScope = applicationModule.scope
        val dispatcher = Dispatchers.IO

        threadAssert.runningOnMainThread()

        val success = try {
            // Activation failure is reported as IllegalArgumentException; catching it leaves
            // omSession null instead of crashing the caller.
            Omid.activate(context)
            true
        } catch (e: IllegalArgumentException) {
            HyprMXLog.e("Open Measurement SDK failed to activate with exception: ${e.localizedMessage}")
            false
        }

        val manager = if (!success) {
            HyprMXLog.e("Open Measurement SDK failed to activate")
            null
        } else {
            var partner: Partner? = null
            try {
                partner = Partner.createPartner(omPartnerName, omApiVersion)
            } catch (e: IllegalArgumentException) {
                HyprMXLog.e("Error creating Open Measurement Partner with error: ${e.localizedMessage}")
            }
            // A partner that could not be created clears omSession and returns early, so no
            // OpenMeasurementController is ever built without a partner.
            if (partner == null) {
                applicationModule.omSession = null
                return
            }

            val manager = DefaultOpenMeasurementController(
                partner = partner,
                networkController = networkController,
                threadAssert = threadAssert,
                omSdkScriptUrl = omSdkUrl,
                context = context,
                appScope = appScope,
                dispatcher = dispatcher
            )

            manager.initOpenMeasurement()

            manager
        }

        // omSession holds either a started controller or null, and null here means activation
        // failed.
        applicationModule.omSession = manager
    }

    /**
     * Called when a sharing endpoint is received
     * @param sharingEndpoint The endpoint that describes the share behavior
     */
    fun onSharingEndpointReceived(sharingEndpoint: String) {
        launch {
            eventController.trackSharing(sharingEndpoint)
        }
    }

    /**
     * Called when a completion endpoint is received
     * @param completionEndpoint The endpoint that describes ad completion behavior
     */
    fun onCompletionEndpointReceived(completionEndpoint: String) {
        launch {
            eventController.trackCompletion(completionEndpoint)
        }
    }

    /**
     * Called when a duration update endpoint is received
     * @param durationUpdateEndpoint The endpoint that updates the duration of a video
     */
    fun onDurationUpdateEndpointReceived(durationUpdateEndpoint: String) {
        launch {
            eventController.trackDurationUpdate(durationUpdateEndpoint)
        }
    }

    /**
     * Shows the ad.
     * @param placementName the name of the placement
     */
    override fun showAd(placementName: String) {
        // The cast assumes the placement controller always returns PlacementImpl; any other
        // Placement makes this throw ClassCastException before anything is launched.
        val placement = getPlacement(placementName) as PlacementImpl

        launch {
            presentationController.showFullscreenAd(placement)
        }
    }

    /**
     * State changes only here, and any transition is allowed; the log line records the previous
     * and new value for tracing startup order.
     */
    fun updateState(status: HyprMXState) {
        HyprMXLog.d("Initialization Status transitioning from $state to $status")

        state = status
    }

    /**
     * The possible initialization results
     */
    sealed class InitResult {
        /**
         * Redirect carries the replacement controller produced after a core JS swap or rollback.
         */
        class Redirect(val hyprMXController: HyprMXController) : InitResult()
        object Success : InitResult()
        object Failure : InitResult()
    }
}
