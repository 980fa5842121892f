package di

import webview.AdWebView

/**
 * The web views preloaded for placements, how often each placement's offers used a new web view,
 * and the catalog frames the view controllers show.
 */
object ViewControllerRepository {
    class PreloadedWebView(val webView: AdWebView, var isPreloaded: Boolean)

    /**
     * Keyed by placement name. These are plain HashMaps that live as long as the process.
     */
    val preloadedWebViews = HashMap<String, PreloadedWebView>()
    val newWebViews = HashMap<String, Int>()
    var catalogRepository: catalog.CatalogRepository? = null

    /** Counts the offers of [placementName] that needed a [newInstance]; a reused web view is no longer preloaded. */
    fun recordWebViewUsage(placementName: String, newInstance: Boolean) {
        // The first new instance counts 1. A placement with no preloaded entry is left unchanged.
        if (newInstance) newWebViews[placementName] = (newWebViews[placementName] ?: 0) + 1
        else preloadedWebViews[placementName]?.isPreloaded = false
    }
}
