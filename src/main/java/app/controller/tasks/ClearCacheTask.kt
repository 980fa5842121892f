/*
 * Clears the cache held by the application module's cache controller whenever invoked.
 */
package app.controller.tasks

class ClearCacheTask(private val controller: HyprMXController) {
    suspend operator fun invoke() {
        controller.applicationModule.cacheController.clearCache()
    }
}
