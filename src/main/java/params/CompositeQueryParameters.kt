package params

import org.json.JSONObject

/**
 * The parameters of several sources in one object; a later source's value wins for a shared name.
 */
class CompositeQueryParameters(private vararg val sources: QueryParams) : QueryParams {
    /**
     * The merge is rebuilt from every source on each call, so changes in a source show on the next
     * call.
     */
    override fun getParameters(): JSONObject {
        val merged = JSONObject()
        for (source in sources) {
            val parameters = source.getParameters()
            for (name in parameters.keys()) merged.put(name, parameters.get(name))
        }
        return merged
    }
}

/** The entries of [parameters] as parameters. */
class MapQueryParameters(private val parameters: Map<String, String>) : QueryParams {
    override fun getParameters(): JSONObject = JSONObject(parameters)
}

/** The one flag parameter [name], set. */
class StringQueryParameter(private val name: String) : QueryParams {
    /**
     * The flag is the boolean true, not the string "true".
     */
    override fun getParameters(): JSONObject = JSONObject().put(name, true)
}
