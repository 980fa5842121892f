package logging

import android.util.Log

/**
 * Logger of the installer-service client; every line goes to logcat under [tag].
 */
open class Logger(private val tag: String = "[Ignite Services SDK]") {
    fun debug(message: String) { Log.d(tag, message) }

    /**
     * d is an alias of debug; log and logError alias info and error(Throwable) the same way.
     */
    fun d(message: String) = debug(message)

    fun info(message: String) { Log.i(tag, message) }

    fun warn(message: String) { Log.w(tag, message) }

    fun log(message: String) = info(message)

    fun error(message: String) { Log.e(tag, message) }

    fun error(t: Throwable) { Log.e(tag, t.message, t) }

    fun logError(t: Throwable) = error(t)
}
