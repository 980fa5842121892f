package app.util

import android.graphics.Bitmap

/**
 * Images downloaded once and kept on disk and in memory.
 */
interface ImageCache {
    suspend fun downloadAndCacheImage(url: String)
    /**
     * An image that is not cached is downloaded here first, so a call may wait on the network.
     */
    suspend fun retrieveBitmap(url: String): Result<Bitmap>
}
