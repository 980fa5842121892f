/*
 * Stores the MRAID script text in a file in the app's files directory, replacing any earlier copy.
 * isPreloaded reports whether that file exists. A failed write is reported as a JS_EXCEPTION
 * client error rather than thrown.
 */
package preload

import analytics.ClientErrorController
import android.content.Context
import com.hyprmx.android.sdk.utility.ClientErrorType
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.IOException

/**
 * Keeps the MRAID script the core script hands over, for ads that need it.
 */
class MraidController(
    private val context: Context,
    private val errorController: ClientErrorController,
    private val scope: CoroutineScope
) {
    private val file: File
        get() = File(context.filesDir, "hyprmx_mraid.js")

    val isPreloaded: Boolean
        get() = file.exists()

    fun store(script: String) {
        try {
            file.writeText(script)
        } catch (e: IOException) {
            errorController.reportError(ClientErrorType.JS_EXCEPTION, "Could not store the MRAID script", 2)
        }
    }
}
