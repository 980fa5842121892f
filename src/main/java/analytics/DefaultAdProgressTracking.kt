/*
 * Forwards ad progress events to a JavaScript object through the engine, tied to one viewing id.
 * startAdProgressTracking must run first, because it stores the id that later progress and close
 * calls need. After the first close call, any further close or progress call is only logged.
 */
package analytics

import com.hyprmx.android.sdk.utility.HyprMXLog
import js.JsEngine

internal class DefaultAdProgressTracking(
    private val jsEngine: JsEngine,
    private val distributorId: String,
    private val userId: String,
    private val offerType: String,
    private val jsObjectName: String
) : AdProgressTracking {

    /**
     * Null until startAdProgressTracking runs, and while it is null, progress and close calls send
     * nothing.
     */
    private var viewingId: String? = null
    /**
     * Set by the first close call even when no viewing id exists, so later closes and progress
     * updates are never sent.
     */
    private var adClosed = false

    override suspend fun updateAdClosedAction(event: AdClosedEvent) {
        HyprMXLog.d("updateAdClosedAction - ${event.actionName}")
        if (!adClosed) {
            adClosed = true
            viewingId?.let {
                val action = "$jsObjectName.updateAdClosedAction('${event.actionName}', '$viewingId')"
                jsEngine.evaluate(action)
            }
        } else {
            HyprMXLog.e("Ad closed tracking already sent for viewing id: $viewingId")
        }
    }

    override suspend fun updateAdProgressState(state: AdProgressState) {
        if (adClosed) {
            HyprMXLog.d("Ad progress state change ($state) received after ad finished. Ignoring.")
            return
        }
        // Progress arriving before startAdProgressTracking has no viewing id and is dropped.
        viewingId ?: run {
            HyprMXLog.d("Ignore updateAdProgressState - ${state.stateName}")
            return
        }

        HyprMXLog.d("updateAdProgressState - ${state.stateName}")
        jsEngine.evaluate("$jsObjectName.updateAdProgressState('${state.stateName}', '$viewingId')")
    }

    override suspend fun startAdProgressTracking(viewingId: String) {
        HyprMXLog.d("startAdProgressTracking - $offerType - $viewingId")
        this.viewingId = viewingId
        // The identifiers go into a single-quoted object literal that is passed straight into the
        // JavaScript call.
        val json = """
      { 'viewingID': '$viewingId',
        'distributorID': '$distributorId',
        'userID': '$userId', 
        'offerType':'$offerType' } 
      """.trimIndent()
        jsEngine.evaluate("$jsObjectName.startAdProgressTracking($json)")
    }
}
