/*
 * Clears the cache whenever the cache version saved in the internal preferences differs from the
 * version constant, then saves the constant so later runs skip the clear until the constant
 * changes.
 */
package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.utility.HyprMXLog

class DeleteCacheIfVastVersionUpdatedTask(private val controller: HyprMXController) {

    suspend operator fun invoke() {
        val controllerPreferences = controller.applicationModule.applicationContext.getSharedPreferences(
            "hyprmx_prefs_internal",
            Context.MODE_PRIVATE
        )
        // A missing key reads as 0, which differs from the constant 3, so a first run clears the
        // cache and stores 3.
        val cacheVersionUsedOnLastSdkRun = controllerPreferences.getInt(HYPRMX_VAST_VERSION_KEY, 0)
        HyprMXLog.d("Saved HYPRMX_VAST_CACHE_VERSION: $cacheVersionUsedOnLastSdkRun")
        HyprMXLog.d("Current HYPRMX_VAST_CACHE_VERSION: $HYPRMX_VAST_CACHE_VERSION")
        if (cacheVersionUsedOnLastSdkRun != HYPRMX_VAST_CACHE_VERSION) {
            controller.applicationModule.cacheController.clearCache()
            controllerPreferences
                .edit()
                .putInt(HYPRMX_VAST_VERSION_KEY, HYPRMX_VAST_CACHE_VERSION)
                .apply()
        }
    }

    companion object {
        private const val HYPRMX_VAST_VERSION_KEY = "vast_cache_version"
        private const val HYPRMX_VAST_CACHE_VERSION = 3
    }
}
