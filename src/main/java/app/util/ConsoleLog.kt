package app.util

import com.hyprmx.android.sdk.annotation.RetainMethodSignature
import com.hyprmx.android.sdk.utility.HyprMXLog
import js.JsEngine

/**
 * The script's console: what the core script logs goes to the SDK's log.
 */
interface ConsoleLog {
    fun log(message: String)
}

class ConsoleLogImpl(jsEngine: JsEngine) : ConsoleLog {
    init {
        jsEngine.addInterface(this, "HYPRNativeConsole")
    }

    /**
     * The annotation keeps log's signature as it is, because the core script calls it by name.
     */
    @RetainMethodSignature
    override fun log(message: String) {
        HyprMXLog.d("[core] $message")
    }
}
