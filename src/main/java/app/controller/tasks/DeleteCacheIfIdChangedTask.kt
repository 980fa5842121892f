/*
 * Clears the cache when the distributor or user id differs from the pair stored in the internal
 * preferences, then stores the new pair so the next call compares against it.
 */
package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog

class DeleteCacheIfIdChangedTask(
    private val controller: HyprMXController,
    private val distributorId: String?,
    private val userId: String?
) {

    suspend operator fun invoke() {
        val controllerPreferences = controller.applicationModule.applicationContext.getSharedPreferences(
            "hyprmx_prefs_internal",
            Context.MODE_PRIVATE
        )
        val distributorIdOnPreviousInit = controllerPreferences.getString(
            "distributor_id",
            null
        )
        val userIdOnPreviousSuccessfullInit = controllerPreferences.getString(
            "user_id",
            null
        )
        // Null ids compare by value too: a first run with nothing stored and non-null ids counts
        // as changed and clears the cache.
        if (distributorId != distributorIdOnPreviousInit || userId != userIdOnPreviousSuccessfullInit) {
            HyprMXLog.d("Clearing cache because distributor id or user id was changed.")
            controller.applicationModule.cacheController.clearCache()
            controllerPreferences
                .edit()
                .putString("distributor_id", distributorId)
                .putString("user_id", userId)
                .apply()
        }
    }
}
