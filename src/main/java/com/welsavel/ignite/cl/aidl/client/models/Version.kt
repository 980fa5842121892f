package com.welsavel.ignite.cl.aidl.client.models

/**
 * The installer service's version and the features it offers.
 */
data class Version(
  val versionName: String,
  val versionCode: Int,
  val features: List<Feature>?,
)

/**
 * One feature the service offers, named by its type, with its own version code and an optional
 * description.
 */
data class Feature(
  val type: String,
  val versionCode: Int,
  val description: String?,
)
