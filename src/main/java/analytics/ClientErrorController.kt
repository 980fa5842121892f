package analytics

import com.hyprmx.android.sdk.utility.ClientErrorType

/**
 * Implemented by ClientErrorControllerImpl, which drops errors below its configured minimum severity.
 */
interface ClientErrorController {

    /**
     * Reports a client error of the given type, message and severity.
     */
    fun reportError(errorType: ClientErrorType, errorMessage: String, severity: Int)
}
