package com.welsavel.ignite.cl.aidl.internal.models

import com.welsavel.ignite.cl.aidl.client.models.Feature

/**
 * The service's version as the client reads it to build its parts.
 */
data class AIDLVersion(
  val versionName: String,
  val versionCode: Int,
  val features: List<Feature>?,
)
