package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus

/**
 * Builds the SDK's controller for one initialization.
 */
interface ModuleFactory {
    /**
     * Called once per accepted initialize call. The result replaces any earlier controller.
     */
    fun createModule(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): HyprMXController
}
