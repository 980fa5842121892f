package app.om

import android.content.Context
import android.view.View
import app.media.VideoEvents
import app.util.Result
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.b_2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.NetworkController

/**
 * The SDK's open measurement: [initOpenMeasurement] downloads the measurement script to disk and then
 * makes the session object that measures the ads' web views; the [OpenMeasurementController] calls go to
 * that session.
 */
internal class DefaultOpenMeasurementController(
    val partner: Partner,
    private val networkController: NetworkController,
    private val threadAssert: ThreadAssert,
    private val omSdkScriptUrl: String,
    val context: Context,
    private val appScope: CoroutineScope,
    val dispatcher: CoroutineDispatcher,
    /** The session settings: `forVideo` and an optional `customData`. */
    val sessionData: String = """{"forVideo":false}"""
) : OpenMeasurementController {

    /** Null until initialization has made it. */
    var omSession: OpenMeasurementController? = null

    fun initOpenMeasurement() {
        // Returns at once. Until this job finishes, omSession is null and the overrides below do
        // nothing.
        appScope.launch(dispatcher) {
            // On Failure only an error is logged. omSession stays null and no retry is made.
            when (val result = networkController.openStream(omSdkScriptUrl)) {
                is Result.Success -> {
                    // The script is read fully into memory and decoded as UTF-8, and use closes
                    // the stream, before the file is written. InitializeCoroutine starts only
                    // after that write returns.
                    PutFileToDiskCoroutine(context, SCRIPT_FILE, result.value.use { it.readBytes().decodeToString() })()
                    InitializeCoroutine(this@DefaultOpenMeasurementController)()
                }
                is Result.Failure -> HyprMXLog.e("Could not download the Open Measurement script: ${result.message}")
            }
        }
    }

    override fun getAdSession(): b_2? = omSession?.getAdSession()

    override fun clearAdSession(adSession: b_2?) {
        omSession?.clearAdSession(adSession)
    }

    override fun registerAdView(adView: View) {
        omSession?.registerAdView(adView)
    }

    /**
     * Never returns null. With no session, each call gets a fresh NoOpVideoEvents.
     */
    override fun createMediaEvents(volume: Float): VideoEvents =
        omSession?.createMediaEvents(volume) ?: NoOpVideoEvents()

    companion object {
        const val SCRIPT_FILE = "omsdk-v1.js"
    }
}

/**
 * The session object for [sessionData], measuring with the controller's partner.
 */
internal fun createOpenMeasurementSession(
    sessionData: String,
    controller: DefaultOpenMeasurementController,
    context: Context
): OpenMeasurementController = OpenMeasurementAdSession(controller.partner, sessionData)
