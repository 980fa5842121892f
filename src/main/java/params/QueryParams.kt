package params

import org.json.JSONObject

/**
 * A source of request parameters sent to the ad server and handed to the core script.
 */
interface QueryParams {
    /**
     * Implementations decide whether each call builds a new object; build adds nothing to
     * getParameters by default.
     */
    fun getParameters(): JSONObject

    /** A fresh object of the parameters, for a request body. */
    fun build(): JSONObject = getParameters()
}
