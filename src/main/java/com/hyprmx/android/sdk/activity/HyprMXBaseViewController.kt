package com.hyprmx.android.sdk.activity

import ads.Ad
import analytics.AdProgressTracking
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.AdCompletedCoroutine
import catalog.CatalogRepository
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.utility.HyprMXLog
import analytics.AdClosedAction
import analytics.AdProgressStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import presentation.ActivityResultListener
import presentation.AdStateTracker
import webview.AdWebView
import kotlin.coroutines.CoroutineContext

/**
 * Runs one offer in its activity: the offer's web view, its progress reports and how it closes.
 */
open class HyprMXBaseViewController(
    val activity: AppCompatActivity,
    val bundle: Bundle?,
    val ad: Ad,
    private val listener: ViewControllerListener,
    val webView: AdWebView,
    val activityResultListener: ActivityResultListener,
    val placementName: String,
    val catalogFrameParams: String,
    val catalogRepository: CatalogRepository?,
    adProgressTracking: AdProgressTracking,
    val threadAssert: ThreadAssert,
    scope: CoroutineScope,
    val adStateTracker: AdStateTracker,
    val placement: Placement,
) : CoroutineScope {

    /** Told when the controller is done, so its activity can finish. */
    interface ViewControllerListener {
        /**
         * Called by endAd after the activity result listener has been told.
         */
        fun finishActivity()
    }

    /** Reports how the ad closes and how far it got to the ad progress tracking. */
    class ProgressReporter(private val tracking: AdProgressTracking) {
        suspend fun reportClosed(action: AdClosedAction) = tracking.updateAdClosedAction(action.event())
        suspend fun reportProgress(state: AdProgressStep) = tracking.updateAdProgressState(state.state())
    }

    /** Keeps the results of activities the offer started. */
    class ActivityResults {
        var last: Intent? = null
        var lastResultCode = 0

        /**
         * Keeps only the latest result. Earlier ones are overwritten, and requestCode is only
         * logged.
         */
        fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?, controller: HyprMXBaseViewController) {
            HyprMXLog.d("onActivityResult($requestCode, $resultCode) for ${controller.placementName} in ${context.packageName}")
            last = data
            lastResultCode = resultCode
        }
    }

    /** The screen's coroutines run on the main thread, in a child of [scope]. */
    override val coroutineContext: CoroutineContext =
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main

    val progressReporter = ProgressReporter(adProgressTracking)
    val activityResults = ActivityResults()

    /** The ad is complete (its reward earned). */
    var adComplete = false

    /** The ad has ended, so closing it is no cancellation. */
    var adEnded = false

    /** The dialog shown over the offer, if any. */
    var dialog: Dialog? = null

    /** The open-measurement session of the offer. */
    internal var omTracker: OmTracker? = null

    /**
     * The value endAd passes to adDismissed. It is set only through setCompleted and is separate
     * from adComplete.
     */
    private var completed = false

    /** Shows the offer in its activity; its page says through HYPROfferListener that it is complete. */
    open fun onCreate() {
        // Registered before any page loads. A page sees a JavaScript interface only after it is
        // next loaded.
        webView.addJavascriptInterface(this, "HYPROfferListener")
        activity.setContentView(webView)
    }

    /** The offer's page says the ad is complete: the viewer earned the reward. */
    @JavascriptInterface
    fun adCompleted() {
        // Calls from the page arrive on a WebView background thread. launch moves the work onto
        // this scope's main dispatcher.
        launch { AdCompletedCoroutine(this@HyprMXBaseViewController)() }
    }

    /** Records whether the offer counts as completed when it closes. */
    fun setCompleted(complete: Boolean) {
        completed = complete
    }

    /** Closes the ad, reporting [action] first. */
    suspend fun closeAd(action: AdClosedAction) {
        // Reported before endAd, because endAd cancels this scope.
        progressReporter.reportClosed(action)
        endAd()
    }

    /** Ends the offer: the listener learns whether it completed and the activity finishes. */
    suspend fun endAd() {
        // Listener first, then finish, then cancel. Cancelling last lets the calls above run
        // before this scope's coroutines stop.
        activityResultListener.adDismissed(completed)
        listener.finishActivity()
        cancel()
    }
}
