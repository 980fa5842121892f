/*
 * Exposes preloading to the core script. initialize prepares the cache folder and registers this
 * object with the engine as HYPRPreloadController. After that, asset, image and MRAID requests are
 * passed on to the cache, image cache and MRAID controllers.
 */
package preload

import analytics.ClientErrorController
import android.content.Context
import app.util.ImageCacheController
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import js.JsEngine
import kotlinx.coroutines.CoroutineScope

/**
 * What the core script preloads (HYPRPreloadController): ad media into the cache, images, the
 * MRAID script.
 */
class PreloadController(
    private val jsEngine: JsEngine,
    private val errorController: ClientErrorController,
    private val cacheController: CacheController,
    private val mraidController: MraidController,
    private val imageCacheManager: ImageCacheController,
    private val applicationContext: Context,
    private val scope: CoroutineScope
) {
    fun initialize() {
        cacheController.prepare()
        jsEngine.addInterface(this, "HYPRPreloadController")
    }

    /**
     * Returns true when the asset was already cached or has just been downloaded, and false when
     * its stream could not be opened.
     */
    @RetainMethodSignature
    suspend fun preloadAsset(url: String): Boolean = cacheController.cacheAsset(url)

    @RetainMethodSignature
    suspend fun preloadImage(url: String) {
        imageCacheManager.downloadAndCacheImage(url)
    }

    @RetainMethodSignature
    fun preloadMraid(script: String) {
        mraidController.store(script)
    }
}
