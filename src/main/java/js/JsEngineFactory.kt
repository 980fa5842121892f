/*
 * Hands out a new Rhino-based engine on each call to create.
 */
package js

object JsEngineFactory {
    fun create(): JsEngine = JsEngineImpl()
}
