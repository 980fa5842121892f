/*
 * Writes the given distributor and user ids under the keys the id-change check reads; apply saves
 * asynchronously, and a null id removes its key.
 */
package app.controller.tasks

import android.content.Context

class SaveInitializationDataTask(
    private val controller: HyprMXController,
    private val distributorId: String?,
    private val userId: String?
) {

    operator fun invoke() {
        controller.applicationModule.applicationContext.getSharedPreferences(
            "hyprmx_prefs_internal",
            Context.MODE_PRIVATE
        )
            .edit()
            .putString("distributor_id", distributorId)
            .putString("user_id", userId)
            .apply()
    }
}
