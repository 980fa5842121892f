/*
 * Drives initialization of a script running in a JsEngine and waits for its answer. initialize and
 * rollback each evaluate one script call, then suspend on a deferred. The script completes that
 * deferred by calling one of this object's methods, registered under HYPRInitializationListener.
 * The shared answer field ties requests to callbacks, so a callback completes whichever request is
 * current. When the script asks for a new core, its URL and version are stored and the wait ends,
 * and ask downloads the script before returning an Upgrade.
 */
package initialization

import analytics.ClientErrorController
import android.content.Context
import app.controller.tasks.FileStorageHelper
import app.updates.InitializationHandler
import app.updates.UpgradeResponse
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import data.PlatformData
import js.JsEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import params.QueryParams
import java.io.FileNotFoundException

/**
 * Initializes the loaded core script (HYPRInitializationController) and turns its answer, given
 * through HYPRInitializationListener, into an [UpgradeResponse].
 */
interface InitializationController {
    suspend fun initialize(controller: InitializationHandler, loaders: QueryParams): UpgradeResponse

    /** Stays on the current core after a failed update; the script answers with its placements. */
    suspend fun rollback(errorMessage: String): UpgradeResponse
}

class InitializationControllerImpl(
    private val jsEngine: JsEngine,
    private val platformData: PlatformData,
    private val errorController: ClientErrorController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val threadAssert: ThreadAssert
) : InitializationController {
    /**
     * State shared between ask and the script's callbacks. Each ask replaces answer and clears
     * upgradeUrl, so a callback that arrives late completes the request that is current at that
     * moment.
     */
    private var answer: CompletableDeferred<UpgradeResponse>? = null
    private var handler: InitializationHandler? = null
    private var upgradeUrl: Pair<String, Long>? = null

    init {
        // Registers this object with the engine under the name the script calls back on.
        jsEngine.addInterface(this, "HYPRInitializationListener")
    }

    override suspend fun initialize(controller: InitializationHandler, loaders: QueryParams): UpgradeResponse {
        // handler is stored before evaluation, so initOMSDK can reach it if the script calls it
        // while initializing.
        handler = controller
        return ask("HYPRInitializationController.initialize(${loaders.getParameters()})")
    }

    override suspend fun rollback(errorMessage: String): UpgradeResponse =
        ask("HYPRInitializationController.rollback(${JSONObject.quote(errorMessage)})")

    private suspend fun ask(script: String): UpgradeResponse {
        val deferred = CompletableDeferred<UpgradeResponse>()
        answer = deferred
        upgradeUrl = null
        jsEngine.evaluate(script)
        // Waits at most TIMEOUT_MS, 10 seconds. A script that never calls back gives a Failure
        // instead of suspending forever.
        val response = withTimeoutOrNull(TIMEOUT_MS) { deferred.await() }
            ?: UpgradeResponse.Failure("The core script did not answer initialization")
        val upgrade = upgradeUrl
        // updateToNewCore completes with Failure("upgrading") and records the URL, and that
        // Failure is replaced below by a download. Any Upgrade, or any answer with no recorded
        // URL, is returned as is.
        if (response is UpgradeResponse.Upgrade || upgrade == null) return response
        // The new core is fetched here, so the controller gets the script itself.
        return try {
            // The download runs on the IO dispatcher. The resulting Upgrade carries the downloaded
            // script and the version number the script supplied.
            UpgradeResponse.Upgrade(withContext(Dispatchers.IO) { FileStorageHelper.download(upgrade.first) }, upgrade.second)
        } catch (e: FileNotFoundException) {
            errorController.reportError(ClientErrorType.INVALID_ENDPOINT, "Could not download the new core: ${e.message}", 3)
            UpgradeResponse.Failure("Could not download the new core")
        }
    }

    @RetainMethodSignature
    fun initializationSuccessWithPlacements(placements: String) {
        // complete does nothing once the deferred is done, so the first callback for a request
        // wins. Before any request, answer is null and the call is dropped.
        answer?.complete(UpgradeResponse.Success(placements))
    }

    @RetainMethodSignature
    fun initializationFailed(error: String) {
        HyprMXLog.e("Initialization failed: $error")
        answer?.complete(UpgradeResponse.Failure(error))
    }

    @RetainMethodSignature
    fun updateToNewCore(url: String, version: Long) {
        upgradeUrl = url to version
        answer?.complete(UpgradeResponse.Failure("upgrading"))
    }

    @RetainMethodSignature
    fun initOMSDK(omSdkUrl: String, omPartnerName: String, omApiVersion: String) {
        handler?.initOpenMeasurement(omSdkUrl, omPartnerName, omApiVersion)
    }

    @RetainMethodSignature
    fun rollbackCore() {
        answer?.complete(UpgradeResponse.Rollback)
    }

    companion object {
        const val TIMEOUT_MS = 10_000L
    }
}
