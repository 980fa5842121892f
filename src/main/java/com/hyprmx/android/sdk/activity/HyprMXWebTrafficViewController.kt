/*
 * Shows a web-traffic offer. On creation it loads the offer's first page into the web view and
 * launches a coroutine that requests that page's impression. ImpressionTracker makes the HTTP
 * request off the main thread. An offer with no pages loads nothing and requests no impression.
 * Everything else comes from the base view controller.
 */
package com.hyprmx.android.sdk.activity

import ads.WebTrafficAd
import analytics.AdProgressTracking
import analytics.ClientErrorController
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.WebTrafficImpressionRequestCoroutine
import app.util.ImageCacheController
import app.util.InternetConnectionDialog
import catalog.CatalogRepository
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.utility.HyprMXLog
import consent.ConsentController
import data.PlatformData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import measurement.PageTimeRecorder
import network.NetworkConnectionMonitor
import preload.CacheController
import presentation.ActivityResultListener
import presentation.AdStateTracker
import trampoline.TrampolineItem
import webview.AdWebView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shows a web-traffic offer's pages, the first one as it opens, and requests its impression.
 */
class HyprMXWebTrafficViewController(
    activity: AppCompatActivity,
    bundle: Bundle?,
    creativeId: String?,
    catalogId: String?,
    val webTrafficAd: WebTrafficAd,
    listener: ViewControllerListener,
    reporter: ClientErrorController,
    imageCacheManager: ImageCacheController,
    webView: AdWebView,
    networkConnectionMonitor: NetworkConnectionMonitor,
    activityResultListener: ActivityResultListener,
    placementName: String,
    catalogFrameParams: String,
    catalogRepository: CatalogRepository?,
    trampolineFlow: MutableSharedFlow<TrampolineItem>,
    consentRepository: ConsentController,
    pageTimeRecorder: PageTimeRecorder,
    adProgressTracking: AdProgressTracking,
    threadAssert: ThreadAssert,
    scope: CoroutineScope,
    cacheController: CacheController,
    internetConnectionDialog: InternetConnectionDialog,
    adStateTracker: AdStateTracker,
    platformData: PlatformData,
    placement: Placement
) : HyprMXBaseViewController(
    activity, bundle, webTrafficAd, listener, webView, activityResultListener, placementName, catalogFrameParams,
    catalogRepository, adProgressTracking, threadAssert, scope, adStateTracker, placement
) {
    /** Requests impression URLs. */
    class ImpressionTracker {
        /** Sends a GET to [url]; gives the HTTP status, or 0 when the request failed. */
        suspend fun trackImpression(url: String): Int = withContext(Dispatchers.IO) {
            // Only IOException, which includes a malformed URL, is turned into 0; any other
            // exception reaches the caller.
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading responseCode sends the request and waits for the status line, for
                    // example 200 or 404; the body is never read.
                    connection.responseCode
                } finally {
                    // Runs whether or not responseCode threw, so the connection is released before
                    // an IOException reaches the outer catch.
                    connection.disconnect()
                }
            } catch (e: IOException) {
                HyprMXLog.e("Impression request to $url failed: ${e.message}")
                0
            }
        }
    }

    /**
     * Has no state, so this one instance serves every impression request of this controller.
     */
    val impressionTracker = ImpressionTracker()

    override fun onCreate() {
        super.onCreate()
        webTrafficAd.pages.firstOrNull()?.let { page ->
            webView.loadUrl(page)
            // Launched in the controller's own scope, so cancelling the controller also cancels a
            // pending impression request.
            launch { WebTrafficImpressionRequestCoroutine(this@HyprMXWebTrafficViewController, page)() }
        }
    }
}
