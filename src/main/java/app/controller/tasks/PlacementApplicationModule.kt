package app.controller.tasks

import app.util.InternetConnectionDialog
import presentation.ActivityResultListener
import presentation.AdStateTracker
import ads.Ad
import network.NetworkConnectionMonitor
import analytics.AdProgressTracking
import measurement.PageTimeRecorder
import measurement.VideoTrackingDelegate
import trampoline.TrampolineItem
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Placement-level module that holds the objects of one ad and forwards everything else to [applicationModule].
 */
class PlacementApplicationModule(
    private val applicationModule: ApplicationModule,
    override val ad: Ad,
    override val activityResultListener: ActivityResultListener,
    override val adIdentifier: String?,
    override val placementName: String,
    override val catalogFrameParams: String,
    override val pageTimeRecorder: PageTimeRecorder,
    override val trampolineFlow: MutableSharedFlow<TrampolineItem>,
    override val adProgressTracking: AdProgressTracking,
    override val internetConnectionDialog: InternetConnectionDialog,
    override val networkConnectionMonitor: NetworkConnectionMonitor,
    override val videoTrackingDelegate: VideoTrackingDelegate,
    override val adStateTracker: AdStateTracker
) : di.ViewControllerModule, ApplicationModule by applicationModule
