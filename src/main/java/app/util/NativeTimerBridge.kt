/*
 * Lets script code in the JS engine schedule one-shot delayed callbacks by id and cancel them;
 * each timer is a coroutine in the given scope, tracked in a map until it fires or is stopped.
 */
package app.util

import app.concurrency.AppScope
import app.concurrency.TimerJob
import js.JsEngine
import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * @suppress
 */
class NativeTimerBridge(
    private val jsEngine: JsEngine,
    private val coroutineScope: AppScope
) : JsBridgeObject {

    private val timers = HashMap<String, TimerJob>()

    init {
        jsEngine.addInterface(this, "HYPRNativeTimer")
    }

    @RetainMethodSignature
    fun startNativeTimer(id: String, timeMs: Long, callback: String) {
        // Starting with an id already in use replaces its map entry without cancelling the earlier
        // job, so that job still fires.
        timers[id] = coroutineScope.launch {
            delay(timeMs)
            jsEngine.invokeCallback(callback)
            // Only this job's own entry is removed; a newer timer under the same id keeps its entry.
            timers.remove(id, coroutineContext.job)
        }
    }

    @RetainMethodSignature
    fun stopTimer(id: String) {
        // Unknown or already-fired ids are ignored.
        timers.remove(id)?.cancel()
    }
}
