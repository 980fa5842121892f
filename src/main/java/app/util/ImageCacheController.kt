package app.util

/**
 * The module's image cache, with the steps the controller runs at initialization.
 */
interface ImageCacheController : ImageCache {
    /** Makes the cache's folder ready. */
    fun prepare()

    /** Reads the images already cached on disk; [owner] is the controller that asks. */
    suspend fun loadImageMap(owner: Any)
}
