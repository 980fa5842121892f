package js

/**
 * Runs the SDK's core script and lets it call the SDK's objects by name.
 */
interface JsEngine {
    /** Evaluates [script]; returns a Boolean, Double, String or null. */
    fun evaluate(script: String): Any?

    suspend fun evaluateAsync(script: String): Any?

    /** Calls the script function named by [callback] with no arguments. */
    fun invokeCallback(callback: String)

    /** Makes [obj]'s public methods callable from scripts as `name.method(...)`. */
    fun addInterface(obj: Any, name: String)

    /** Evaluates the core script; false when it throws. */
    fun loadSharedJS(script: String): Boolean

    /** Drops the scripts' objects; the engine is not used afterwards. */
    fun close()

    /** True once a script has thrown an error that nothing caught. */
    fun hasUncaughtErrors(): Boolean
}
