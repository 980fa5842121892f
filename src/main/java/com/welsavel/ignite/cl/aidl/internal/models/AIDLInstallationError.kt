/*
 * Extends Error with an application and a list of applications, and converts itself into the
 * client-facing InstallationError.
 */
package com.welsavel.ignite.cl.aidl.internal.models

import com.welsavel.ignite.cl.aidl.client.models.Application
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

class AIDLInstallationError(
  code: Int,
  message: String?,
  taskId: String? = null,
  partnerMetaData: String? = null,
  var application: Application? = null,
  val applicationsList: List<Application>? = null,
) : Error(code, message, taskId, partnerMetaData) {
  /**
   * Copies code, message, taskId, partnerMetaData and application into the new error;
   * applicationsList has no counterpart there and is dropped.
   */
  fun toInstallationError() = InstallationError(code, message, taskId, partnerMetaData, application)
}
