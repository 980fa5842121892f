package com.welsavel.ignite.cl.aidl.client.models

/**
 * An application the service installs or knows: by id, by file URI or by package name.
 */
data class Application(
  val applicationId: String? = null,
  val uri: String? = null,
  val packageName: String? = null,
)

/**
 * One entry of an install request as the service receives it.
 */
data class ApplicationRequestData(val data: Application)
