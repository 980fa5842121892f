/*
 * Creates the top-level HyprMXController from the distributor ID, user ID and consent status, and
 * passes context.applicationContext rather than the Context it was given.
 */
package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus

class SdkModuleFactory : ModuleFactory {
    override fun createModule(
        context: Context,
        distributorId: String,
        userId: String,
        consentStatus: ConsentStatus
    ): HyprMXController {
        return HyprMXController(
            context.applicationContext,
            distributorId,
            userId,
            consentStatus
        )
    }
}
