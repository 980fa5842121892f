package analytics

import com.hyprmx.android.sdk.utility.BrowserView

/**
 * Implemented by ClientErrorController, which drops errors below its configured minimum severity.
 */
interface ClientErrorController2 {

    /**
     * Reports a client error of the given type, message and severity.
     */
    fun reportError(errorType: BrowserView, errorMessage: String, severity: Int)
}
