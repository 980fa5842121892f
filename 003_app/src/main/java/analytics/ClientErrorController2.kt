package analytics

import com.hyprmx.android.sdk.utility.ClientErrorType

/**
 * Implemented by ClientErrorController, which drops errors below its configured minimum severity.
 */
interface ClientErrorController2 {

    /**
     * Reports a client error of the given type, message and severity.
     */
    fun reportError(errorType: ClientErrorType, errorMessage: String, severity: Int)
}
