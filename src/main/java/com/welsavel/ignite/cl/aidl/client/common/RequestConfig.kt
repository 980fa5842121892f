package com.welsavel.ignite.cl.aidl.client.common

/**
 * Options of an install request, sent to the service as JSON under "requestConfig".
 */
class RequestConfig(
  val silent: Boolean = false,
  val wifiOnly: Boolean = false,
  val priority: Int? = null,
)
