package com.welsavel.ignite.cl.aidl.internal.models

/**
 * What the client remembers of an install from a file: the file's URI and the package it holds.
 */
data class InstallByFileInfo(
  val initialFileUri: String?,
  val packageName: String?,
)
