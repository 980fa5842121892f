/*
 * Runs a web offer full screen on top of HyprMXBaseViewController and passes the base class the
 * arguments it takes. On creation, the base class registers the controller as HYPROfferListener
 * and makes the web view the activity's content. This class then loads the catalog frame HTML
 * stored for this placement into that web view.
 */
package com.hyprmx.android.sdk.activity

import ads.Ad
import analytics.AdProgressTracking
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.util.InternetConnectionDialog
import catalog.CatalogRepository
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.placement.Placement
import data.PlatformData
import kotlinx.coroutines.CoroutineScope
import measurement.PageTimeRecorder
import network.NetworkConnectionMonitor
import preload.CacheController
import presentation.ActivityResultListener
import presentation.AdStateTracker
import webview.AdWebView

/**
 * Shows a web offer full screen in its web view, with the placement's catalog frame.
 */
class HyprMXBaseFullScreenWebViewController(
    activity: AppCompatActivity,
    bundle: Bundle?,
    ad: Ad,
    listener: ViewControllerListener,
    webView: AdWebView,
    networkConnectionMonitor: NetworkConnectionMonitor,
    activityResultListener: ActivityResultListener,
    placementName: String,
    catalogFrameParams: String,
    catalogRepository: CatalogRepository?,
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
    activity, bundle, ad, listener, webView, activityResultListener, placementName, catalogFrameParams,
    catalogRepository, adProgressTracking, threadAssert, scope, adStateTracker, placement
) {
    override fun onCreate() {
        // Runs first, so the web view already carries the HYPROfferListener interface and is the
        // activity's content when the frame is loaded.
        super.onCreate()
        // With no repository, or no frame stored for placementName, nothing is loaded here.
        catalogRepository?.get(placementName)?.let { webView.loadContent(it) }
    }
}
