package app.util

import org.json.JSONObject

/**
 * String reads from JSON that give null for a missing or null value.
 */
object JsonStrings {
    /**
     * isNull is true both for a missing key and for JSON null, so both give null.
     */
    fun optString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)

    fun getString(json: JSONObject, key: String): String? = optString(json, key)
}
