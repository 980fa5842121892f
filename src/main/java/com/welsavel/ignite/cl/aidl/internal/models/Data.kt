/*
 * Parses a JSON string into Data, keeping the nested "data" object re-serialised as a string plus
 * optional partnerMetadata and taskId.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import org.json.JSONObject
import app.api.getStringOrNull

data class Data(
  val jsonData: String,
  val partnerMetadata: String? = null,
  val taskId: String? = null
) {
  companion object {
    fun fromJson(json: String): Data {
      // JSONObject throws JSONException on malformed input.
      val jsonObject = JSONObject(json)
      jsonObject.getStringOrNull("partnerMetadata")
      // getJSONObject throws JSONException if "data" is absent or not an object.
      val jsonData = jsonObject.getJSONObject("data").toString()
      val partnerMetadata = jsonObject.getStringOrNull("partnerMetadata")
      val taskId = jsonObject.getStringOrNull("taskId")

      return Data(jsonData, partnerMetadata, taskId)
    }
  }
}
