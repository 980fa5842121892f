/*
 * Parses a calendar repeat rule from JSON text through the shared PARSER. parse reads the string
 * fields and the numeric arrays, turning every number from Double to Int to Short. It returns
 * Result.Success, or Result.Failure with code 0 when the input is null or a JSONException occurs.
 */
package survey

import app.util.JsonStrings
import app.util.Result
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// exceptionDates and weeksInMonth are accepted but not kept.
class CalendarRepeatRule(
    val frequency: String?,
    val interval: Short,
    val expires: String?,
    exceptionDates: String?,
    val daysInWeek: ShortArray,
    val daysInMonth: ShortArray,
    val daysInYear: ShortArray,
    weeksInMonth: ShortArray,
    val monthsInYear: ShortArray
) {

    companion object {
        val PARSER = RepeatRuleParser()
    }

    class RepeatRuleParser {

        fun parse(json: String?): Result<CalendarRepeatRule> {
            if (json == null) {
                return Result.Failure("Calendar repeat rule JSON is null", 0, null)
            }
            return try {
                val obj = JSONObject(json)
                val frequency = JsonStrings.optString(obj, "frequency")
                // When "interval" is absent, optDouble returns NaN, and NaN.toInt() is 0, so the
                // interval becomes 0; fractional values are truncated, so 2.7 becomes 2.
                val interval = obj.optDouble("interval").toInt().toShort()
                val expires = JsonStrings.optString(obj, "expires")
                val exceptionDates = JsonStrings.optString(obj, "exceptionDates")

                val daysInWeek = parseShortArray(obj.optJSONArray("daysInWeek"))
                val daysInMonth = parseShortArray(obj.optJSONArray("daysInMonth"))
                val daysInYear = parseShortArray(obj.optJSONArray("daysInYear"))
                val weeksInMonth = parseShortArray(obj.optJSONArray("weeksInMonth"))
                val monthsInYear = parseShortArray(obj.optJSONArray("monthsInYear"))

                Result.Success(
                    CalendarRepeatRule(
                        frequency,
                        interval,
                        expires,
                        exceptionDates,
                        daysInWeek,
                        daysInMonth,
                        daysInYear,
                        weeksInMonth,
                        monthsInYear
                    )
                )
            } catch (ex: JSONException) {
                // Only JSONException is caught, for example malformed text rejected by the
                // JSONObject constructor; other exception types escape this method.
                Result.Failure("Exception parsing calendar repeat rule.", 0, ex)
            }
        }

        /**
         * A missing array gives an empty array. A JSONException from any element, such as a
         * non-numeric entry, is logged and empties the whole array instead of failing the rule.
         */
        fun parseShortArray(jsonArray: JSONArray?): ShortArray {
            if (jsonArray == null) {
                return ShortArray(0)
            }
            return try {
                val length = jsonArray.length()
                val shortArray = ShortArray(length)
                if (length > 0) {
                    for (i in 0 until length) {
                        // After truncation to Int, toShort keeps only the low 16 bits, so 70000
                        // becomes 4464.
                        shortArray[i] = jsonArray.getDouble(i).toInt().toShort()
                    }
                }
                shortArray
            } catch (ex: JSONException) {
                HyprMXLog.e("Exception parsing JSON array")
                ShortArray(0)
            }
        }
    }
}
