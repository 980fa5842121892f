package com.welsavel.ignite.cl.aidl.client.models.error

import annotations.FieldName

/**
 * An error reported by the installer service: its code and message, and the task it belongs to.
 */
open class Error(
  val code: Int,
  val message: String?,
  var taskId: String? = null,
  @FieldName("partnerMetadata") val partnerMetaData: String? = null,
) {
  /**
   * The text form leaves out partnerMetaData, so it never appears when an error is printed.
   */
  override fun toString() = "Error(code=$code, message=$message, taskId=$taskId)"
}
