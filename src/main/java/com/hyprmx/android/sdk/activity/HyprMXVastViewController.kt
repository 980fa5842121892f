package com.hyprmx.android.sdk.activity

import ads.Ad
import analytics.AdProgressTracking
import analytics.ClientErrorController
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.DurationUpdateCoroutine
import app.ui.coroutines.VastCompleteCoroutine
import app.ui.coroutines.VideoProgressCoroutine
import app.util.InternetConnectionDialog
import catalog.CatalogRepository
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.placement.Placement
import data.PlatformData
import data.PreloadedVastData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import measurement.PageTimeRecorder
import network.NetworkConnectionMonitor
import preload.CacheController
import presentation.ActivityResultListener
import presentation.AdStateTracker
import trampoline.TrampolineItem
import webview.AdWebView

/**
 * Plays a video offer ([vastUrl]) with its time left, then shows the placement's catalog frame in
 * the web view [frameWebView].
 */
class HyprMXVastViewController(
    activity: AppCompatActivity,
    bundle: Bundle?,
    ad: Ad,
    val errorController: ClientErrorController,
    vastSettings: PreloadedVastData,
    listener: ViewControllerListener,
    networkConnectionMonitor: NetworkConnectionMonitor,
    activityResultListener: ActivityResultListener,
    placementName: String,
    videoPlayer: (Context) -> VideoView,
    catalogRepository: CatalogRepository?,
    val vastUrl: String,
    trampolineFlow: MutableSharedFlow<TrampolineItem>,
    adProgressTracking: AdProgressTracking,
    val videoTracking: VideoTracking,
    pageTimeRecorder: PageTimeRecorder,
    scope: kotlinx.coroutines.CoroutineScope,
    threadAssert: ThreadAssert,
    internetConnectionDialog: InternetConnectionDialog,
    cacheController: CacheController,
    val frameWebView: AdWebView,
    adStateTracker: AdStateTracker,
    platformData: PlatformData,
    placement: Placement,
    catalogFrameParams: String
) : HyprMXBaseViewController(
    activity, bundle, ad, listener, frameWebView, activityResultListener, placementName, catalogFrameParams,
    catalogRepository, adProgressTracking, threadAssert, scope, adStateTracker, placement
) {
    private val player = videoPlayer(activity)
    private val timeView = TimeView(activity)
    private var playbackJobs: List<Job> = emptyList()

    /** The countdown until the offer may be closed, when the offer has one. */
    var progressView: ProgressView? = null

    /** The control shown over the video, when the offer has one. */
    var videoControl: View? = null

    /** The job waiting for the thank-you frame to load. */
    var thankYouJob: Job? = null

    /** The placement's catalog frame, shown when the video is over. */
    val catalogFrame: String? get() = catalogRepository?.get(placementName)

    fun videoView(): VideoView = player

    fun timeView(): TimeView = timeView

    override fun onCreate() {
        // The frame stays hidden until the video ends. It is added last, so it draws above the
        // player and the time view.
        frameWebView.visibility = View.GONE
        activity.setContentView(FrameLayout(activity).apply {
            addView(player)
            addView(timeView)
            addView(frameWebView)
        })
        // Playback starts once the video is prepared, not when the URI is set.
        player.setOnPreparedListener { setPlaying(true) }
        // Whether a catalog frame exists is read at completion time, not at creation.
        player.setOnCompletionListener { launch { VastCompleteCoroutine(this@HyprMXVastViewController, catalogFrame != null)() } }
        // The URI is set last, after both listeners are in place.
        player.setVideoURI(Uri.parse(vastUrl))
    }

    /** Plays the video and runs its time and progress updates, or pauses it and stops them. */
    fun setPlaying(playing: Boolean) {
        if (playing) {
            player.start()
            playbackJobs = listOf(launch { DurationUpdateCoroutine(this@HyprMXVastViewController)() },
                launch { VideoProgressCoroutine(this@HyprMXVastViewController)() })
        } else {
            player.pause()
            stopPlaybackUpdates()
        }
    }

    /** Stops the time and progress updates. */
    fun stopPlaybackUpdates() {
        // Cancels only the playback updates. The controller's scope keeps running.
        playbackJobs.forEach { it.cancel() }
        playbackJobs = emptyList()
    }

    /** The thank-you frame failed: the ad, whose video has played, ends. */
    suspend fun onThankYouFrameFailed() {
        // Both flags are set before endAd, which passes completed to adDismissed.
        adEnded = true
        setCompleted(true)
        endAd()
    }
}
