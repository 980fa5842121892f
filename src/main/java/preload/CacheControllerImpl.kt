/*
 * Caches ad assets on disk in a folder under the app's cache directory. Each URL's bytes go to a
 * file named by the URL's hash code, and each download appends the URL to an index file in the
 * same folder. cachedUrls and getAdCacheState read that index back and check each entry against
 * the files on disk.
 */
package preload

import analytics.ClientErrorController
import android.content.Context
import app.util.Result
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.NetworkController
import java.io.File

/**
 * [CacheController] in the app's cache folder: one file per URL, an index of URLs beside them.
 */
class CacheControllerImpl(
    private val errorController: ClientErrorController,
    private val context: Context,
    private var networkController: NetworkController,
    private val scope: CoroutineScope,
    private val threadAssert: ThreadAssert
) : CacheController {
    private val folder: File
        get() = File(context.cacheDir, "hyprmx_cache")
    private val index: File
        get() = File(folder, "index")

    override fun prepare() {
        folder.mkdirs()
    }

    override fun clearCache() {
        // This also deletes the index, so cachedUrls returns an empty list afterwards.
        folder.listFiles()?.forEach { it.delete() }
    }

    override fun cleanupLocalStorage() {
        folder.deleteRecursively()
    }

    override fun setUrlProvider(networkController: NetworkController) {
        this.networkController = networkController
    }

    override fun cachedUrls(): List<String> =
        if (index.exists()) index.readLines().filter { it.isNotEmpty() && fileFor(it).exists() } else emptyList()

    override fun isCached(url: String): Boolean = fileFor(url).exists()

    override suspend fun cacheAsset(url: String): Boolean = withContext(Dispatchers.IO) {
        // A URL that is already cached is neither downloaded again nor added to the index a second
        // time.
        if (isCached(url)) return@withContext true
        when (val result = networkController.openStream(url)) {
            is Result.Success -> {
                // Recreates the folder in case clearCache or cleanupLocalStorage has run since the
                // last prepare.
                prepare()
                result.value.use { input -> fileFor(url).outputStream().use { input.copyTo(it) } }
                // The URL is appended only after the copy completes, so a copy that throws leaves
                // no index entry.
                index.appendText("$url\n")
                true
            }
            is Result.Failure -> {
                // On failure nothing is written to the folder; the error is logged and reported,
                // and the call returns false.
                HyprMXLog.e("Could not cache $url: ${result.message}")
                errorController.reportError(ClientErrorType.INVALID_ENDPOINT, "Could not cache $url", 2)
                false
            }
        }
    }

    /** Each cached URL and whether its file is on disk. */
    suspend fun getAdCacheState(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        val urls = if (index.exists()) index.readLines().filter { it.isNotEmpty() } else emptyList()
        urls.associateWith { isCached(it) }
    }

    override fun close() {}

    /**
     * Example: "a".hashCode() is 97, so the asset for "a" is stored as hyprmx_cache/97.
     */
    private fun fileFor(url: String) = File(folder, "${url.hashCode()}")
}
