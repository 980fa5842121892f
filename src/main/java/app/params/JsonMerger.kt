package app.params

import org.json.JSONObject

object JsonMerger {
    /** Copies every key of [source] into [target], replacing the same keys. */
    fun merge(target: JSONObject, source: JSONObject) {
        // Values are stored by reference, so nested objects end up shared by both JSON objects.
        for (key in source.keys()) target.put(key, source.get(key))
    }
}
