/*
 * Prepares the cache controller, then on the IO dispatcher runs the id-change check, the
 * cache-version check and finally a save of the current ids, strictly one after another.
 */
package app.controller.tasks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitCacheTask(private val controller: HyprMXController) {

    suspend operator fun invoke() {
        controller.applicationModule.cacheController.prepare()
        val distributorId = controller.applicationModule.distributorId
        val userId = controller.applicationModule.userId
        withContext(Dispatchers.IO) {
            DeleteCacheIfIdChangedTask(
                controller,
                distributorId,
                userId
            ).invoke()
        }
        withContext(Dispatchers.IO) {
            DeleteCacheIfVastVersionUpdatedTask(
                controller
            ).invoke()
        }
        // Writes the same ids the id check stores only on change, so they are saved even when no
        // clear happened.
        withContext(Dispatchers.IO) {
            SaveInitializationDataTask(
                controller,
                controller.applicationModule.distributorId,
                controller.applicationModule.userId
            ).invoke()
        }
    }
}
