/*
 * Switches to another core script by building a fresh controller from the running one's context,
 * distributor id and user id plus the given consent, and initializing it with that script. Success
 * returns the new controller, and Redirect returns the controller it names. On failure the error
 * is reported and the new controller's scope is cancelled. Rollback clears the stored scripts,
 * downloads the core again and runs the same update with version 0.
 */
package initialization

import analytics.ClientErrorController
import app.controller.tasks.HyprMXController
import app.controller.tasks.FileStorageHelper
import app.controller.tasks.StorageHelper
import app.updates.UpdateCoreJsResponse
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.utility.ClientErrorType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import network.NetworkController
import java.io.FileNotFoundException

/**
 * Moves the SDK to another core script: a new controller (same app, ids and consent) is started on
 * it and replaces the running one when it initializes.
 */
interface UpdateController {
    suspend fun updateCoreJs(js: String, controller: HyprMXController, consentStatus: ConsentStatus, version: Long): UpdateCoreJsResponse

    /** Goes back to the server's own core script, dropping the stored update. */
    suspend fun rollbackCoreJs(controller: HyprMXController, consentStatus: ConsentStatus): UpdateCoreJsResponse
}

class UpdateControllerImpl(
    private val networkController: NetworkController,
    private val storageHelper: StorageHelper,
    private val errorController: ClientErrorController
) : UpdateController {
    override suspend fun updateCoreJs(
        js: String,
        controller: HyprMXController,
        consentStatus: ConsentStatus,
        version: Long
    ): UpdateCoreJsResponse {
        // The passed controller is only read for its context and ids here; this method does not
        // stop it.
        val next = HyprMXController(controller.applicationContext, controller.distributorId, controller.userId, consentStatus)
        return when (val result = next.initialize(js)) {
            is HyprMXController.InitResult.Success -> UpdateCoreJsResponse.Success(next)
            is HyprMXController.InitResult.Redirect -> UpdateCoreJsResponse.Success(result.hyprMXController)
            is HyprMXController.InitResult.Failure -> {
                errorController.reportError(ClientErrorType.JS_EXCEPTION, "Core version $version failed to initialize", 3)
                // Cancelling the scope stops any coroutines the failed controller had started in
                // it.
                next.scope.cancel()
                UpdateCoreJsResponse.Failure
            }
        }
    }

    override suspend fun rollbackCoreJs(controller: HyprMXController, consentStatus: ConsentStatus): UpdateCoreJsResponse {
        // Stored scripts are cleared before the download, so they are gone even if the download
        // then fails.
        storageHelper.clearJSFiles()
        val js = try {
            withContext(Dispatchers.IO) { FileStorageHelper.downloadCoreJS() }
        } catch (e: FileNotFoundException) {
            errorController.reportError(ClientErrorType.INVALID_ENDPOINT, "Could not fetch the core to roll back to", 3)
            return UpdateCoreJsResponse.Failure
        }
        // Version 0 is passed and appears in the error message if this core also fails to
        // initialize.
        return updateCoreJs(js, controller, consentStatus, 0)
    }
}
