/*
 * Provides two checks: one that the caller is on the main thread, and one for code paths that
 * should not run. A failed check is always logged as an error. It is also reported when
 * clientErrorController has been set; until then it is only logged.
 */
package com.hyprmx.android.sdk.assert_

import analytics.ClientErrorController
import android.os.Looper
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * Checks made at points the SDK expects to hold; a failed check is logged and reported.
 */
interface ThreadAssert {
    var clientErrorController: ClientErrorController?
    fun runningOnMainThread()
    fun shouldNeverBeCalled(message: String?)
}

class DefaultThreadAssert : ThreadAssert {
    override var clientErrorController: ClientErrorController? = null

    override fun runningOnMainThread() {
        // Compares loopers, so a background thread with no looper (null) also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            report(ClientErrorType.NOT_ON_MAIN_THREAD, "Expected to run on the main thread")
        }
    }

    override fun shouldNeverBeCalled(message: String?) {
        report(ClientErrorType.SHOULD_NEVER_BE_CALLED, message ?: "Should never be called")
    }

    private fun report(type: ClientErrorType, message: String) {
        HyprMXLog.e(message)
        clientErrorController?.reportError(type, message, 4)
    }
}
