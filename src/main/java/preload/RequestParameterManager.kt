package preload

import js.JsEngine

/**
 * The module's request parameter manager (the script reads parameters through the parameter
 * controller).
 */
interface RequestParameterManager

object RequestParameterManagerFactory {
    /**
     * The returned object has no members, and jsEngine is not kept.
     */
    fun create(jsEngine: JsEngine): RequestParameterManager = object : RequestParameterManager {}
}
