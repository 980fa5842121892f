package preload

import network.NetworkController
import java.io.Closeable

/**
 * The ad media cache on disk.
 */
interface CacheController : Closeable {
    /** Makes the cache folder ready. */
    fun prepare()

    /**
     * Unlike cleanupLocalStorage, this keeps the folder itself.
     */
    fun clearCache()

    /** Deletes the cache's files on cleanup. */
    fun cleanupLocalStorage()

    /** The network the media are fetched through. */
    fun setUrlProvider(networkController: NetworkController)

    /**
     * Only URLs whose file is still on disk.
     */
    fun cachedUrls(): List<String>

    fun isCached(url: String): Boolean

    /** Downloads [url] into the cache; true when it is there afterwards. */
    suspend fun cacheAsset(url: String): Boolean
}
