package com.welsavel.ignite.cl.aidl.client.models

/**
 * State of one task the service runs.
 */
data class TaskInfo(
  val taskId: String,
  val status: String?,
  val application: Application?,
  val partnerMetadata: String?,
)
