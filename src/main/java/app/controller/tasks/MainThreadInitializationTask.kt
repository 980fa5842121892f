package app.controller.tasks

import android.content.Context
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMXState
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One initialization, on the main thread: a new controller is built and replaces the previous one,
 * its cache tasks run, the core script initializes it, and the listener is told the outcome. After
 * a failure, new calls are refused for [RETRY_WAIT_MS].
 */
class MainThreadInitializationTask(
    private val delegate: HyprMXDelegate,
    private val context: Context,
    private val distributorId: String,
    private val userId: String,
    private val consentStatus: ConsentStatus
) {
    suspend operator fun invoke() {
        // The old controller is captured before the new one is built and cleaned up only after
        // creation returns. If createModule throws, the old controller stays installed.
        val previous = delegate.controller
        val controller = delegate.factory.createModule(context, distributorId, userId, consentStatus)
        previous?.cleanup()
        controller.startInitialization()
        delegate.controller = controller
        InitCacheTask(controller).invoke()

        // A Redirect swaps in the controller it carries in place of the one just installed. Both
        // Redirect and Success report completion.
        when (val result = controller.initialize(null)) {
            is HyprMXController.InitResult.Redirect -> {
                delegate.controller = result.hyprMXController
                delegate.initializationListener?.initializationComplete()
            }
            is HyprMXController.InitResult.Success -> delegate.initializationListener?.initializationComplete()
            is HyprMXController.InitResult.Failure -> {
                HyprMXLog.e("HyprMX initialization failed.")
                delegate.initializationFailedRecently = true
                // Uses its own scope, not the delegate's job, so cancelling this initialization
                // does not cancel the reset of the flag.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(RETRY_WAIT_MS)
                    delegate.initializationFailedRecently = false
                }
                delegate.initializationListener?.initializationFailed()
            }
        }
    }

    companion object {
        /**
         * 60_000 ms means one minute of refusing initialize calls after a failure.
         */
        const val RETRY_WAIT_MS = 60_000L
    }
}

/**
 * A controller reports INITIALIZING from the start of an initialization until its outcome.
 */
fun HyprMXController.startInitialization() {
    updateState(HyprMXState.INITIALIZING)
}
