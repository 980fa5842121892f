/*
 * Runs every script in one shared Rhino scope, one call at a time under a single lock, each inside
 * an entered Rhino context. Values leaving Rhino are narrowed by toKotlin to Boolean, Double,
 * String or null. Calls from scripts into registered objects pass through Bridge, which picks a
 * method by name and argument count, converts the arguments, and converts the result back.
 */
package js

import analytics.ClientErrorController
import com.hyprmx.android.sdk.utility.ClientErrorType
import com.hyprmx.android.sdk.utility.HyprMXLog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.ConsString
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.jvm.isAccessible

/**
 * [JsEngine] on Rhino. One shared scope; calls are serialized. Objects added with
 * [addInterface] are exposed as script objects whose functions call the Kotlin methods of the
 * same name (suspend methods are run to completion on the calling thread).
 */
class JsEngineImpl : JsEngine {
    /** Told of script errors that nothing caught. */
    var errorController: ClientErrorController? = null

    /**
     * Set by evaluate when it catches a script error and never reset; read without the lock.
     */
    @Volatile
    private var uncaughtErrors = false
    private val lock = Any()
    private val scope: ScriptableObject = withContext { it.initStandardObjects() }

    private fun <T> withContext(block: (Context) -> T): T {
        val cx = Context.enter()
        try {
            // Level -1 makes Rhino interpret scripts rather than compile them to classes.
            cx.optimizationLevel = -1
            return block(cx)
        } finally {
            Context.exit()
        }
    }

    override fun evaluate(script: String): Any? = synchronized(lock) {
        withContext { cx ->
            try {
                toKotlin(cx.evaluateString(scope, script, "script", 1, null))
            } catch (e: RhinoException) {
                // Only RhinoException is caught here. The failure is logged and reported, and the
                // call returns null, just like a script ending in undefined.
                uncaughtErrors = true
                val message = "Uncaught script error: ${e.details()} at line ${e.lineNumber()}"
                HyprMXLog.e(message)
                errorController?.reportError(ClientErrorType.JS_EXCEPTION, message, 3)
                null
            }
        }
    }

    /**
     * Runs on the caller's thread under the lock; nothing is dispatched elsewhere.
     */
    override suspend fun evaluateAsync(script: String): Any? = evaluate(script)

    override fun invokeCallback(callback: String) {
        evaluate("$callback()")
    }

    override fun addInterface(obj: Any, name: String) {
        synchronized(lock) {
            withContext { ScriptableObject.putProperty(scope, name, Bridge(obj)) }
        }
    }

    override fun loadSharedJS(script: String): Boolean = synchronized(lock) {
        withContext { cx ->
            try {
                // A failure here neither sets the uncaught-error flag nor reaches errorController;
                // only the log and the false result record it.
                cx.evaluateString(scope, script, "core", 1, null)
                true
            } catch (e: RhinoException) {
                HyprMXLog.e("The core script failed to load: ${e.details()} at line ${e.lineNumber()}")
                false
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            withContext { for (id in scope.ids) if (id is String) scope.delete(id) }
        }
    }

    override fun hasUncaughtErrors(): Boolean = uncaughtErrors

    /**
     * Every number comes out as Double, so a script's 3 reads as 3.0; ConsString is flattened to a
     * String.
     */
    private fun toKotlin(value: Any?): Any? = when (value) {
        null, is Undefined -> null
        is Boolean, is String -> value
        is ConsString -> value.toString()
        is Number -> value.toDouble()
        else -> Context.toString(value)
    }

    /** A script object for [target]: reading a property gives a function calling the method. */
    private inner class Bridge(private val target: Any) : ScriptableObject() {
        override fun getClassName() = target.javaClass.simpleName

        override fun get(name: String, start: Scriptable?): Any {
            val candidates = target::class.memberFunctions.filter { it.name == name }
            if (candidates.isEmpty()) return super.get(name, start)
            return object : BaseFunction() {
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
                    // Overloads are told apart only by arity. The parameters include the receiver,
                    // hence the minus one, and the first match in the list wins.
                    val function = candidates.firstOrNull { it.parameters.size - 1 == args.size }
                        ?: throw Context.reportRuntimeError("No $name with ${args.size} arguments")
                    return toScript(invoke(function, args))
                }
            }
        }

        private fun invoke(function: KFunction<*>, args: Array<Any?>): Any? {
            function.isAccessible = true
            val params = function.parameters.filter { it.kind == KParameter.Kind.VALUE }
            // Arguments match parameters by position; a script's 2 arrives as 2.0, and convert
            // makes it 2 for an Int parameter.
            val converted = params.mapIndexed { i, p -> convert(toKotlin(args[i]), p.type.classifier as? KClass<*>) }
            val all = arrayOf(target, *converted.toTypedArray())
            return if (function.isSuspend) {
                // A suspend method blocks the script's thread until it finishes, while that thread
                // still holds the engine lock.
                runBlocking { function.callSuspend(*all) }
            } else {
                function.call(*all)
            }
        }

        private fun convert(value: Any?, type: KClass<*>?): Any? = when {
            // A Double bound for an Int or Long parameter is truncated, so 2.9 becomes 2.
            value !is Double -> value
            type == Int::class -> value.toInt()
            type == Long::class -> value.toLong()
            type == Float::class -> value.toFloat()
            type == String::class -> value.toString()
            else -> value
        }

        /**
         * Null and Unit read as undefined in the script; JSON values arrive as their text.
         */
        private fun toScript(value: Any?): Any? = when (value) {
            null, is Unit -> Undefined.instance
            is JSONObject, is JSONArray -> value.toString()
            is Int, is Long, is Float -> (value as Number).toDouble()
            else -> value
        }
    }
}
