/*
 * Gathers, for one ad, the objects its presentation uses, on top of everything the shared
 * ApplicationModule supplies. Each member is a read-only property, so an implementation decides
 * whether it is made once or on every read.
 */
package app.controller.tasks

import analytics.AdProgressTracking
import app.util.InternetConnectionDialog
import ads.Ad
import kotlinx.coroutines.flow.MutableSharedFlow
import measurement.PageTimeRecorder
import measurement.VideoTrackingDelegate
import network.NetworkConnectionMonitor
import presentation.ActivityResultListener
import presentation.AdStateTracker
import trampoline.TrampolineItem

/**
 * The objects of one ad, on top of the shared [ApplicationModule].
 */
interface PlacementModule : ApplicationModule {
    val ad: Ad
    val activityResultListener: ActivityResultListener
    /**
     * Nullable, unlike the placement name, so callers must handle an ad that has no identifier.
     */
    val adIdentifier: String?
    val placementName: String
    val catalogFrameParams: String
    val pageTimeRecorder: PageTimeRecorder
    /**
     * A MutableSharedFlow, so anyone holding the module can both emit trampoline items and collect
     * them.
     */
    val trampolineFlow: MutableSharedFlow<TrampolineItem>
    val adProgressTracking: AdProgressTracking
    val internetConnectionDialog: InternetConnectionDialog
    val networkConnectionMonitor: NetworkConnectionMonitor
    val videoTrackingDelegate: VideoTrackingDelegate
    val adStateTracker: AdStateTracker
}
