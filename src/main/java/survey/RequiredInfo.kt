/*
 * Models a survey field that must be answered, identified by a title and a name, and parses one
 * from JSON. RequiredInfoParser reads "Type" to pick the Date, SingleSelectSet or NaturalNumber
 * variant. Each variant wraps a RequiredInfoHeader built from "Title" and "Name". The parser
 * returns Result.Success, or Result.Failure with code 0 on any exception.
 */
package survey

import app.util.Result
import org.json.JSONArray
import org.json.JSONObject

sealed interface RequiredInfo {

    fun getTitle(): String
    fun getName(): String

    object RequiredInfoParser {
        fun parse(jsonString: String): Result<RequiredInfo> {
            return try {
                val obj = JSONObject(jsonString)
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // type, which the catch below turns into a Failure.
                val type = InfoType.valueOf(obj.getString("Type"))
                val requiredInfo = when (type) {
                    InfoType.Date -> {
                        DateRequiredInfo(
                            RequiredInfoHeader(
                                obj.getString("Title"),
                                obj.getString("Name")
                            )
                        )
                    }
                    InfoType.SingleSelectSet -> {
                        val valuesJsonArray: JSONArray? = obj.optJSONArray("Values")
                        val values = mutableListOf<LabeledValue>()

                        // A missing or empty "Values" array gives an empty option list, while one
                        // malformed entry fails the whole parse.
                        if (valuesJsonArray != null && valuesJsonArray.length() > 0) {
                            for (i in 0 until valuesJsonArray.length()) {
                                // Each element is parsed again from its string form, so an entry
                                // that is not an object throws JSONException.
                                val json = JSONObject(valuesJsonArray[i].toString())
                                values.add(LabeledValue(json.getString("Label"), json.getString("Value")))
                            }
                        }
                        ValuesRequiredInfo(
                            RequiredInfoHeader(
                                obj.getString("Title"),
                                obj.getString("Name")
                            ), values
                        )
                    }
                    InfoType.NaturalNumber -> {
                        val hint = obj.optString("hint", "-")
                        val min = obj.optInt("min", 0)
                        // The defaults are min 0, max 199 and hint "-". The default message uses
                        // the resolved bounds, for example "between 1 and 10" when both are given.
                        val max = obj.optInt("max", 199)
                        val invalidAnswerMsg = obj.optString(
                            "invalid_answer_message",
                            "Please enter a number between $min and $max."
                        )
                        NaturalNumberRequiredInfo(
                            RequiredInfoHeader(
                                obj.getString("Title"),
                                obj.getString("Name")
                            ),
                            hint,
                            min,
                            max,
                            invalidAnswerMsg
                        )
                    }
                }
                Result.Success(requiredInfo)
            } catch (ex: java.lang.Exception) {
                Result.Failure("Exception parsing required information.", 0, ex)
            }
        }
    }


    enum class InfoType {
        Date,
        SingleSelectSet,
        NaturalNumber
    }
}
