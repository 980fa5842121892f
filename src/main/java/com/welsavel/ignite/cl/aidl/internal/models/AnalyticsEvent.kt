package com.welsavel.ignite.cl.aidl.internal.models

/**
 * One analytics event of the client, broadcast to the installer service as JSON.
 */
data class AnalyticsEvent(
  val type: Int,
  val packageName: String,
  val eventProperties: String?,
)
