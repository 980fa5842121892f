/*
 * Connects a script engine to Android screens for ad offers. At construction the controller
 * registers itself with the JS engine, and script code then calls its methods. Each such call
 * launches a coroutine on the controller's own scope. Show calls parse their input, build a
 * session, view or presenter through the application module, store it in the shared
 * PresentationHandles slots, and start an activity in a new task. Lifecycle calls look up a
 * placement by name and forward to its listener. Dismissal and cancellation clear all three handle
 * slots and reset the ad state to Idle. Results go back to script by evaluating
 * HYPRPresentationController functions, and trampoline results flow through adEvents.
 */
package presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import app.controller.tasks.ApplicationModule
import analytics.ClientErrorController
import analytics.AdProgressTrackingFactory
import trampoline.TrampolineItem
import js.JsEngine
import ads.Ad
import app.offers.Trampoline
import survey.RequiredInfo
import ads.UiComponents
import placement.PlacementImpl as Placement
import data.PlatformData
import power.PowerSaveModeListener
import app.presentation.PresentationDelegator
import app.ui.coroutines.PresentationHandles
import app.util.Result
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.assert_.ThreadAssert
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.RewardedPlacementListener
import com.hyprmx.android.sdk.utility.HyprMXLog
import com.hyprmx.android.sdk.utility.ClientErrorType.HYPRErrorAdDisplay
import com.safedk.android.utils.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.json.JSONArray
import org.json.JSONException

/**
 * Ad-state reads and writes are delegated to the injected adStateTracker. The class is also its
 * own CoroutineScope, so every bare launch below runs on the named scope.
 */
@SuppressLint("AddJavascriptInterface")
class PresentationController(
    private val applicationModule: ApplicationModule,
    private val userId: String,
    private val clientErrorController: ClientErrorController,
    private val context: Context,
    private val jsEngine: JsEngine,
    private val presentationDelegator: PresentationDelegator,
    private val platformData: PlatformData,
    powerSaveModeListener: PowerSaveModeListener,
    private val assert: ThreadAssert,
    scope: CoroutineScope,
    private val adStateTracker: AdStateTracker
) : PresentationListener, PresentationCallbacks, AdStateTracker, CoroutineScope {

    /**
     * This stays null until the first offer opens, so trampoline events that arrive earlier are
     * dropped by the safe call. A default MutableSharedFlow has no replay and no buffer: an emit
     * with no subscriber returns at once and the value is lost.
     */
    var adEvents: MutableSharedFlow<TrampolineItem>? = null

    /**
     * The name is added to the injected scope's context, and coroutineContext exposes the result.
     * Cancelling the injected scope therefore also cancels work launched here.
     */
    private val scope = scope + CoroutineName("DefaultPresentationController")

    init {
        // Registration happens in init so script can reach the annotated methods as soon as the
        // object exists, using this listener name.
        jsEngine.addInterface(this, "HYPRPresentationListener")
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun setAdState(adState: AdState) {
        adStateTracker.setAdState(adState)
    }

    /**
     * Methods with this annotation are reached from script through the registered interface, so
     * their names and parameter lists need to stay as they are.
     */
    @RetainMethodSignature
    override fun getPresentationStatus(): String {
        return adStateTracker.getPresentationStatus()
    }

    @RetainMethodSignature
    fun onTrampolineError(error: String) {
        // launch lets the suspending emit run from a plain call, so the caller returns before the
        // event is delivered.
        launch {
            adEvents?.emit(TrampolineItem.TrampolineError(error))
        }
    }

    @RetainMethodSignature
    fun onTrampolineReceived(trampoline: String, completionUrl: String, sdkConfig: String, impressions: String) {
        // Only the trampoline string is parsed. The completion URL, SDK config and impressions
        // strings pass through unchanged.
        launch {
            adEvents?.emit(
                TrampolineItem.TrampolineReceived(
                    Trampoline.parse(trampoline),
                    completionUrl,
                    sdkConfig,
                    impressions
                )
            )
        }
    }

    @RetainMethodSignature
    fun showMraidOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        value: Long,
        params: String
    ) {
        // All four show methods share openOfferViewer. This one passes its UI components string as
        // the last argument.
        launch { openOfferViewer(this@PresentationController, adJSONString, placementName, value, params, uiComponentsString) }
    }

    @RetainMethodSignature
    fun showVastOffer(
        adJSONString: String,
        placementName: String,
        value: Long,
        params: String,
        omCustomData: String
    ) {
        launch { openOfferViewer(this@PresentationController, adJSONString, placementName, value, params, omCustomData) }
    }

    @RetainMethodSignature
    fun showWebOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        value: Long,
        params: String
    ) {
        launch { openOfferViewer(this@PresentationController, adJSONString, placementName, value, params, uiComponentsString) }
    }

    @RetainMethodSignature
    fun showWebtrafficOffer(
        adJSONString: String,
        uiComponentsString: String,
        placementName: String,
        value: Long,
        params: String
    ) {
        launch { openOfferViewer(this@PresentationController, adJSONString, placementName, value, params, uiComponentsString) }
    }

    private companion object {
        /**
         * This lives in the companion and takes the controller explicitly, and with(controller)
         * gives it access to the controller's private members and launch. On success, the order
         * matters. A fresh adEvents flow is created before createAdSession, so the non-null
         * assertion on adEvents holds. The handle is stored before the activity starts. Because
         * the flow is replaced for each offer, later trampoline events reach only the newest
         * session's flow.
         */
        suspend fun openOfferViewer(
            controller: PresentationController,
            adJsonString: String,
            placementName: String,
            value: Long,
            params: String,
            uiComponentsString: String
        ) {
            with(controller) {
                when (val offerResult = Ad.parse(adJsonString, true, clientErrorController)) {
                    is Result.Success -> {
                        // The placement's catalog frame is fetched before its screen opens.
                        applicationModule.loadCatalogFrame(placementName)
                        val intent = Intent(controller.context, HyprMXOfferViewerActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Subscribers of the previous offer's flow stop receiving events once this
                        // field is reassigned.
                        controller.adEvents = MutableSharedFlow()

                        PresentationHandles.offerHandle = applicationModule.createAdSession(
                            applicationModule,
                            offerResult.value,
                            controller,
                            uiComponentsString,
                            placementName,
                            params,
                            adEvents!!,
                            AdProgressTrackingFactory.create(jsEngine, applicationModule.distributorId, userId, offerResult.value.type),
                            controller
                        )
                        safedkStartActivity(controller.context, intent)
                    }
                    is Result.Failure -> {
                        // A parse failure opens no screen. adDismissed(false) clears the handles,
                        // sets Idle and tells script that the ad ended incomplete.
                        launch { adDismissed(false) }
                    }
                }
            }
        }

        // Logs the call before starting the activity; a null intent is ignored.
        fun safedkStartActivity(context: Context, intent: Intent?) {
            // The log line is written even when the intent is null and nothing is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

    @RetainMethodSignature
    override fun adCanceled(placementName: String) {
        // The listener is told the ad closed without finishing. The handles and state are reset,
        // but unlike adDismissed nothing is sent back to script.
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as Placement
            placement.listener?.onAdClosed(placement, false)
            PresentationHandles.offerHandle = null
            PresentationHandles.requiredInfoHandle = null
            PresentationHandles.noOffersHandle = null
            setAdState(AdState.Idle)
        }
    }

    /**
     * This runs in the caller's coroutine, not a new one. The Boolean is interpolated as true or
     * false into the script call.
     */
    override suspend fun adDismissed(isComplete: Boolean) {
        PresentationHandles.offerHandle = null
        PresentationHandles.requiredInfoHandle = null
        PresentationHandles.noOffersHandle = null
        setAdState(AdState.Idle)
        jsEngine.evaluate("HYPRPresentationController.adDismissed($isComplete);")
    }

    @RetainMethodSignature
    override fun adDisplayError(placementName: String, errorMsg: String) {
        // The error is logged, sent to the listener as DISPLAY_ERROR and reported to the client
        // error controller. The handles and ad state are left unchanged.
        launch {
            val errorMessage = "adDisplayError with error: $errorMsg"
            HyprMXLog.d(errorMessage)
            val placement = presentationDelegator.getPlacement(placementName) as Placement
            placement.listener?.onAdDisplayError(placement, HyprMXErrors.DISPLAY_ERROR)
            clientErrorController.reportError(HYPRErrorAdDisplay, errorMessage, 2)
        }
    }

    @RetainMethodSignature
    override fun adFinished(placementName: String) {
        // The listener is told the ad closed after finishing. The handles and state are left for
        // adDismissed to clear.
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as Placement
            placement.listener?.onAdClosed(placement, true)
        }
    }

    @RetainMethodSignature
    override fun adRewarded(placementName: String, rewardText: String, rewardQuantity: Int) {
        launch {
            // The reward reaches only listeners that implement RewardedPlacementListener. Other
            // listener types, or a null listener, get nothing.
            val placement = presentationDelegator.getPlacement(placementName) as Placement
            (placement.listener as? RewardedPlacementListener)?.onAdRewarded(placement, rewardText, rewardQuantity)
        }
    }

    @RetainMethodSignature
    override fun adStarted(placementName: String) {
        launch {
            val placement = presentationDelegator.getPlacement(placementName) as Placement
            placement.listener?.onAdStarted(placement)
        }
    }

    @RetainMethodSignature
    override fun showNoAd(uiComponentsString: String) {
        launch {
            // The view handle is stored before the activity starts, matching the ordering in
            // openOfferViewer.
            val intent = Intent(context, HyprMXNoOffersActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            PresentationHandles.noOffersHandle = applicationModule.createAdView(this@PresentationController, UiComponents.parse(uiComponentsString))
            safedkStartActivity(context, intent)
        }
    }

    @RetainMethodSignature
    override fun showRequiredInfo(
        requiredInfoString: String,
        uiComponentsString: String
    ) {
        launch {
            val intent = Intent(context, HyprMXRequiredInformationActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // When parsing fails, no presenter or activity is created, and script is told that the
            // required-info step was cancelled.
            when (val requiredInfo = parseRequiredInfo(requiredInfoString)) {
                is Result.Success -> {
                    PresentationHandles.requiredInfoHandle = applicationModule.createPresenter(
                        this@PresentationController,
                        applicationModule.imageCacheManager,
                        platformData,
                        applicationModule.preloadedVastData,
                        UiComponents.parse(uiComponentsString),
                        requiredInfo.value
                    )
                    safedkStartActivity(context, intent)
                }
                is Result.Failure -> {
                    HyprMXLog.e("Cancelling ad because Required Information is Invalid. ${requiredInfo.message}")
                    jsEngine.evaluate("HYPRPresentationController.requiredInfoPresentationCancelled();")
                }
            }
        }
    }

    // Parses a JSON array of required info entries; the first invalid entry fails the whole list.
    private fun parseRequiredInfo(requiredInfoString: String): Result<List<RequiredInfo>> {
        if (requiredInfoString.isEmpty()) {
            return Result.Failure("No required info to parse.", 0, null)
        }
        return try {
            val jsonArray = JSONArray(requiredInfoString)
            val requiredInfos = ArrayList<RequiredInfo>()
            for (index in 0 until jsonArray.length()) {
                // Each element is turned back into a string so the entry parser, which takes a
                // string, can read it.
                when (val item = RequiredInfo.RequiredInfoParser.parse(jsonArray.get(index).toString())) {
                    is Result.Success -> requiredInfos.add(item.value)
                    is Result.Failure -> return Result.Failure(item.message, item.code, item.cause)
                }
            }
            Result.Success(requiredInfos)
        } catch (e: JSONException) {
            Result.Failure("Exception parsing required information.", 1, e)
        }
    }

    override suspend fun requiredInfoPresentationCancelled() {
        jsEngine.evaluate("HYPRPresentationController.requiredInfoPresentationCancelled();")
    }

    override suspend fun requiredInfoPresentationCompleted(params: String) {
        // params is inserted raw into the script source, so it has to be a valid script
        // expression, such as a JSON object literal.
        jsEngine.evaluate("HYPRPresentationController.requiredInfoPresentationCompletedWithParams($params);")
    }

    override suspend fun showFullscreenAd(placement: Placement) {
        // The placement name is placed inside single quotes in the script call.
        jsEngine.evaluate("HYPRPresentationController.showFullscreenAd('${placement.name}');")
    }

    override suspend fun notifyAdRewarded() {
        // No placement or reward details are passed. The script side is only told that the reward
        // happened.
        jsEngine.evaluate("HYPRPresentationController.adRewarded();")
    }
}
