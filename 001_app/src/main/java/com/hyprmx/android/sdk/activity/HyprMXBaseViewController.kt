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
import g7.a_2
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
    val b: AppCompatActivity,
    val bundle: Bundle?,
    val ad: Ad,
    private val listener: b_2,
    val webView: AdWebView,
    val activityResultListener: ActivityResultListener,
    val placementName: String,
    val catalogFrameParams: String,
    val catalogRepository: CatalogRepository?,
    adProgressTracking: AdProgressTracking,
    val l: ThreadAssert,
    scope: CoroutineScope,
    val adStateTracker: AdStateTracker,
    val placement: Placement,
) : CoroutineScope {

    /** Told when the controller is done, so its activity can finish. */
    interface b_2 {
        fun a()
    }

    /** Reports how the ad closes and how far it got to the ad progress tracking. */
    class ProgressReporter(private val tracking: AdProgressTracking) {
        suspend fun c(action: a_2) = tracking.updateAdClosedAction(action.event())
        suspend fun d(state: g7.b_2) = tracking.updateAdProgressState(state.state())
    }

    /** Keeps the results of activities the offer started. */
    class ActivityResults {
        var last: Intent? = null
        var lastResultCode = 0

        fun d(context: Context, requestCode: Int, resultCode: Int, data: Intent?, controller: HyprMXBaseViewController) {
            HyprMXLog.d("onActivityResult($requestCode, $resultCode) for ${controller.placementName} in ${context.packageName}")
            last = data
            lastResultCode = resultCode
        }
    }

    /** The screen's coroutines run on the main thread, in a child of [scope]. */
    override val coroutineContext: CoroutineContext =
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Main

    val h = ProgressReporter(adProgressTracking)
    val w = ActivityResults()

    /** The ad is complete (its reward earned). */
    var H = false

    /** The ad has ended, so closing it is no cancellation. */
    var J = false

    /** The dialog shown over the offer, if any. */
    var I: Dialog? = null

    /** The open-measurement session of the offer. */
    internal var j: OmTracker? = null

    private var completed = false

    /** Shows the offer in its activity; its page says through HYPROfferListener that it is complete. */
    open fun onCreate() {
        webView.addJavascriptInterface(this, "HYPROfferListener")
        b.setContentView(webView)
    }

    /** The offer's page says the ad is complete: the viewer earned the reward. */
    @JavascriptInterface
    fun adCompleted() {
        launch { AdCompletedCoroutine(this@HyprMXBaseViewController)() }
    }

    /** Records whether the offer counts as completed when it closes. */
    fun O(complete: Boolean) {
        completed = complete
    }

    /** Closes the ad, reporting [action] first. */
    suspend fun C(action: a_2) {
        h.c(action)
        S()
    }

    /** Ends the offer: the listener learns whether it completed and the activity finishes. */
    suspend fun S() {
        activityResultListener.adDismissed(completed)
        listener.a()
        cancel()
    }
}
