package com.welsavel.ignite.cl.aidl.internal.models

import app.api.JsonUtils
import org.json.JSONObject

data class Data(
  val jsonData: String,
  val partnerMetadata: String? = null,
  val taskId: String? = null
) {
  companion object {
    /**
     * Throws JSONException if the text is not a JSON object or has no "data" object. The optional
     * fields may come back null.
     */
    fun fromJson(json: String): Data {
      val jsonObject = JSONObject(json)
      JsonUtils.getString(jsonObject, "partnerMetadata")
      // The nested object is serialized back to a string, so jsonData holds JSON text rather than
      // a parsed object.
      val jsonData = jsonObject.getJSONObject("data").toString()
      val partnerMetadata = JsonUtils.getString(jsonObject, "partnerMetadata")
      val taskId = JsonUtils.getString(jsonObject, "taskId")

      return Data(jsonData, partnerMetadata, taskId)
    }
  }
}
