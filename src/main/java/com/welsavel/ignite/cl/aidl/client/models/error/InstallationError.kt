package com.welsavel.ignite.cl.aidl.client.models.error

import com.welsavel.ignite.cl.aidl.client.models.Application

/**
 * An install error, with the application it concerns and, for input the client refused, the
 * identifier it was given.
 */
open class InstallationError(
  code: Int,
  message: String?,
  taskId: String? = null,
  partnerMetadata: String? = null,
  var application: Application? = null,
  val errorData: ErrorData? = null,
) : Error(code, message, taskId, partnerMetadata) {

  /**
   * Holds the identifier the client was given for input it refused.
   */
  data class ErrorData(val appIdentifier: String)

  /**
   * Like Error, the text form leaves out partner metadata, and errorData is omitted too.
   */
  override fun toString() = "InstallationError(code=$code, message=$message, taskId=$taskId, application=$application)"
}
