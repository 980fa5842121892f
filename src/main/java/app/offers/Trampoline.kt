package app.offers

import org.json.JSONArray

/**
 * An offer's trampoline: the links to try, in order, to leave the ad for another app.
 */
class Trampoline(val links: List<String>) {

    companion object {
        /** Parses a JSON array of links; throws JSONException on other input. */
        fun parse(trampoline: String): Trampoline {
            val array = JSONArray(trampoline)
            // An empty array gives an empty list. Links keep their array order.
            return Trampoline(List(array.length()) { array.getString(it) })
        }
    }
}
