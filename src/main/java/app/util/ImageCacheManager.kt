/*
 * Downloads images through NetworkController, decodes them, and keeps each one as a PNG file in
 * the cache directory plus a soft reference in a small memory map. Files are named by the URL's
 * hashCode, so every helper must build the same name. retrieveBitmap downloads on a file miss.
 * Otherwise it reads from memory first and from the file second.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import network.NetworkController

import com.hyprmx.android.sdk.utility.HyprMXLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentHashMap

internal class ImageCacheManager(
    private val context: Context,
    private val networkController: NetworkController,
    private val memoryCache: MutableMap<String, SoftReference<Bitmap>> = ConcurrentHashMap(),
    private val maxSize: Int = MAX_CACHE_SIZE
) : ImageCacheController {

    /**
     * Shared across coroutines: downloadInternal adds a URL on entry and removes it on failure or
     * after the PNG is written.
     */
    private val downloadsInProgress: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun prepare() {
        context.cacheDir.mkdirs()
    }

    override suspend fun loadImageMap(owner: Any) {
        // Counts the cache files only for the log. Nothing is loaded into memory, and owner is not
        // used.
        val cached = withContext(Dispatchers.IO) { context.cacheDir.listFiles()?.size ?: 0 }
        HyprMXLog.d("Image cache holds $cached files")
    }

    override suspend fun downloadAndCacheImage(
        url: String
    ) {
        withContext(Dispatchers.IO) {
            // Skips the work when the same URL is already being fetched or its file exists. The
            // bitmap returned by downloadInternal is not used here.
            if (url in downloadsInProgress) {
                HyprMXLog.d("Image $url download already in progress")
                return@withContext
            }

            if (isCached(url)) {
                HyprMXLog.d("Image $url already cached")
                return@withContext
            }

            downloadInternal(url)
        }
    }

    override suspend fun retrieveBitmap(url: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        HyprMXLog.d("fetching [$url]")

        // A missing file triggers a download, and its Success or Failure is returned as is.
        if (!isCached(url)) {
            return@withContext downloadInternal(url)
        }

        val cachedBitmap = getImageFromCache(url)

        if (cachedBitmap != null) {
            Result.Success(cachedBitmap)
        } else {
            Result.Failure("Failed to retrieve image from cache")
        }
    }

    private suspend fun downloadInternal(url: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        downloadsInProgress.add(url)

        HyprMXLog.d("downloading from $url")
        val connectResult = networkController.openStream(url)

        val response = when (connectResult) {
            is Result.Failure -> {
                downloadsInProgress.remove(url)
                return@withContext Result.Failure("Failed to download image: ${connectResult.message}")
            }
            is Result.Success -> connectResult.value
        }

        // decodeStream returns null for data it cannot decode. In either case, use closes the
        // stream.
        val bitmap = response.use { BitmapFactory.decodeStream(it) } ?: run {
            downloadsInProgress.remove(url)
            return@withContext Result.Failure("Failed to decode image from $url")
        }

        cacheImage(url, bitmap)

        Result.Success(bitmap)
    }

    private suspend fun isCached(url: String): Boolean = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "${url.hashCode()}")
        file.exists()
    }

    private fun cacheImage(url: String, bitmap: Bitmap) {
        // Evicts whichever key the map iterates first until there is room. With maxSize 3 and
        // three entries, one is dropped before the fourth is added. Which one is dropped depends
        // on the map's order, not on age.
        while (memoryCache.isNotEmpty() && memoryCache.size >= maxSize) {
            memoryCache.remove(memoryCache.keys.first())
        }

        // compress returns false on failure. The partly written file is then deleted, so isCached
        // will not report it.
        val compressed: Boolean = File(context.cacheDir, "${url.hashCode()}").outputStream().use { fileStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileStream)
        }

        if (compressed) {
            bitmap.let {
                memoryCache[url] = SoftReference(it)
            }

            downloadsInProgress.remove(url)
        } else {
            HyprMXLog.d("Image $url failed to compress")
            deleteCachedImage(url)
        }
    }

    @Suppress("SameParameterValue")
    private fun deleteCachedImage(url: String) {
        // cannot use context.deleteFile because it is relative to the files directory, not the
        // cache directory
        File(context.cacheDir, "${url.hashCode()}").delete()
    }

    // Returns null if the image was not in the cache
    @Suppress("SameParameterValue")
    private suspend fun getImageFromCache(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // First, check in memory cache for most recently downloaded image
        memoryCache[url]?.get()?.let { return@withContext it }

        // Add Bitmap to in-memory cache
        getBitmapFromFileCache(url)?.also {
            // A bitmap read from disk is put back in the memory map, so the next lookup avoids
            // decoding the file.
            memoryCache[url] = SoftReference(it)
        }
    }

    private suspend fun getBitmapFromFileCache(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // decodeFile returns null when the file is missing or undecodable, which becomes the
        // Failure in retrieveBitmap.
        BitmapFactory.decodeFile(getCachedFile(url).absolutePath)
    }

    private suspend fun getCachedFile(url: String): File = withContext(Dispatchers.IO) {
        File(context.cacheDir, "${url.hashCode()}")
    }

    companion object {
        private const val MAX_CACHE_SIZE = 3
    }
}
