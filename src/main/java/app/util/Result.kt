/*
 * Sealed result type: Success holds a value, and Failure holds a message with an optional code and
 * cause.
 */
package app.util

import com.hyprmx.android.sdk.utility.HyprMXLog

/**
 * Generic API result return type
 */
sealed class Result<out T> {
    class Success<T>(val value: T): Result<T>()
    class Failure(val message: String, val code: Int = 0, val cause: Throwable? = null) : Result<Nothing>() {
        /**
         * Every Failure logs itself when it is constructed.
         */
        init {
            HyprMXLog.d("Failure( code = $code, message = $message )")
        }
    }
}
