/*
 * Implements the public HyprMX entry points, forwarding each query to the controller when one
 * exists and otherwise returning fallback values such as NOT_INITIALIZED, null, an empty set or an
 * invalid placement. The initialize overloads fill in default consent and test mode and funnel
 * into the full overload. That overload rejects old OS versions and missing system webviews
 * through the listener, requires non-null ids, holds back calls after a recent failure, cancels
 * earlier work and launches InitializeTask on a main-thread scope. That task stores the listener,
 * signals any existing controller and then runs MainThreadInitializationTask with this delegate.
 */
package app.controller.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import preload.CacheControllerImpl as CacheManagerImpl
import placement.NoOpPlacementDelegate as InvalidPlacementDelegate
import placement.PlacementImpl
import app.webview.WebViewAvailability
import app.webview.WebViewAvailabilityProvider
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXIf
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementType
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine started here is a child of job through scope, so cancelling its children stops
 * earlier initialization work while the job itself stays usable for new launches.
 */
@SuppressLint("StaticFieldLeak")
class HyprMXDelegate(
    internal val factory: ModuleFactory = SdkModuleFactory(),
    private val job: Job = SupervisorJob(),
    private val sytemWebViewAvailability: WebViewAvailability = WebViewAvailabilityProvider.get(),
    internal val hyprMXMediation: HyprMXMediation = HyprMXMediation()
) : HyprMXIf {
    /**
     * Reports NOT_INITIALIZED until a controller exists, then mirrors that controller's own state
     * on every read.
     */
    override val initializationState: HyprMXState
        get() {
            controller?.let {
                return it.state
            }
            return HyprMXState.NOT_INITIALIZED
        }
    private val scope = CoroutineScope(Dispatchers.Main + job)
    internal var initializationListener: HyprMXIf.HyprMXInitializationListener? = null
    /**
     * Null until something assigns it; the query and setter methods below use safe calls on it and
     * fall back when it is missing.
     */
    internal var controller: HyprMXController? = null
    var testMode = false
        private set
    /**
     * When true, initialize starts no work and only reports failure to its listener after a one
     * second delay.
     */
    internal var initializationFailedRecently = false

    /**
     * Dropped without effect when no controller exists yet.
     */
    override fun setConsentStatus(consentStatus: ConsentStatus) {
        controller?.applicationModule?.consentController?.setConsentStatus(consentStatus)
    }

    override fun setMediationProvider(provider: String?, providerVersion: String?, sdkVersion: String?) {
        hyprMXMediation.provider = provider
        hyprMXMediation.providerVersion = providerVersion
        hyprMXMediation.sdkVersion = sdkVersion
    }

    override fun setUnityVersion(unityVersion: String?) {
        hyprMXMediation.unityVersion = unityVersion
    }

    override fun sessionToken(): String? {
        // Only a controller that exists but is not fully initialized triggers the warning; with no
        // controller the safe call below simply yields null.
        controller?.let {
            if (it.state != HyprMXState.INITIALIZATION_COMPLETE) {
                HyprMXLog.w("HyprMX is not initialized.  Please call HyprMX.initialize and wait for HyprMXInitializationListener.setInitializationComplete to proceed")
                HyprMXLog.e("HyprMX needs to be initialized before retrieving session token")
                return null
            }
        }
        // Any exception thrown while reading the bidding controller's token becomes a null result
        // plus an error log.
        return try {
            controller?.biddingController?.sessionToken
        } catch (e: Exception) {
            HyprMXLog.e("There was an error generating the session token")
            null
        }
    }

    override fun initialize(
        applicationContext: Context,
        distributorId: String?,
        userId: String?,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        // Defaults consent to unknown before delegating to the consent-aware overload.
        initialize(
            applicationContext,
            distributorId,
            userId,
            ConsentStatus.CONSENT_STATUS_UNKNOWN,
            listener
        )
    }

    override fun initialize(
        applicationContext: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        // Defaults test mode to off before delegating to the full overload.
        initialize(applicationContext, distributorId, userId, consentStatus, false, listener)
    }

    override fun initialize(
        applicationContext: Context,
        distributorId: String?,
        userId: String?,
        consentStatus: ConsentStatus,
        testMode: Boolean,
        listener: HyprMXIf.HyprMXInitializationListener?
    ) {
        // Recorded before any check, so even a call rejected below still changes testMode.
        this.testMode = testMode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            HyprMXLog.e("HyprMX requires Android OS version 5.0 or newer. SDK disabled.")
            listener?.initializationFailed()
            return
        }
        // Ensure a system webview is installed.
        if (!sytemWebViewAvailability.isAvailable(applicationContext)) {
            HyprMXLog.e("HyprMX requires a system webview be enabled.  Please enable your system webview.")
            listener?.initializationFailed()
            return
        }
        // These throw IllegalStateException instead of notifying the listener, and are reached
        // only after the OS and webview checks passed.
        checkNotNull(userId) { "userId must be non-null." }
        checkNotNull(distributorId) { "distributorId must be non-null." }
        if (initializationFailedRecently) {
            // The failure notice arrives on the main-thread scope after 1000 ms; a later call that
            // gets past this check cancels it through cancelChildren before it fires.
            scope.launch {
                delay(1000)
                HyprMXLog.i("HyprMX Initialization Failed recently, please wait before trying again.")
                // Notifies the listener passed to this call.
                listener?.initializationFailed()
            }
            return
        }
        // Cancel any running work but keep the scope usable for the new initialization.
        job.cancelChildren()
        // The new task starts only after earlier children, including any pending delayed failure
        // notice, were told to cancel.
        scope.launch {
            InitializeTask(
                applicationContext,
                listener,
                distributorId,
                userId,
                consentStatus
            ).invoke()
        }
    }

    /**
     * An unknown name or a missing controller yields an INVALID placement with id 0 and a no-op
     * delegate instead of null.
     */
    override fun getPlacement(placementName: String): Placement {
        return controller?.getPlacement(placementName) ?: PlacementImpl(
            InvalidPlacementDelegate(),
            0,
            PlacementType.INVALID,
            placementName
        )
    }

    /**
     * Recomputed on each read; empty until a controller with a placement controller exists.
     */
    override val placements: Set<Placement>
        get() = controller?.applicationModule?.placementController?.placements
            ?: setOf<Placement>()

    /**
     * Returns an empty map when the controller or its cache controller is missing; otherwise asks
     * the cache implementation for its map of string keys to boolean flags.
     */
    suspend fun getAdCacheState(): Map<String, Boolean> =
        (controller?.applicationModule?.cacheController as CacheManagerImpl?)?.getAdCacheState()
            ?: emptyMap<String, Boolean>()

    /**
     * Inner class, so it writes the delegate's own listener field; its ids are non-null because
     * initialize checked them before creating it.
     */
    private inner class InitializeTask(
        private val context: Context,
        private val listener: HyprMXIf.HyprMXInitializationListener?,
        private val distributorId: String,
        private val userId: String,
        private val consentStatus: ConsentStatus
    ) {
        suspend operator fun invoke() {
            HyprMXLog.setup(context)
            // Replaces any listener stored by an earlier initialize call, whose task was cancelled
            // before this one launched.
            initializationListener = listener
            // On a first initialize the controller is still null and this step is skipped.
            controller?.startInitialization()
            // The scope already runs on the main dispatcher, so MainThreadInitializationTask
            // continues on the main thread with this delegate as its owner.
            withContext(Dispatchers.Main) {
                MainThreadInitializationTask(
                    this@HyprMXDelegate,
                    context,
                    distributorId,
                    userId,
                    consentStatus
                ).invoke()
            }
        }
    }
}
