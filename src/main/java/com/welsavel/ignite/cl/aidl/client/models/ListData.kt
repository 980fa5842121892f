package com.welsavel.ignite.cl.aidl.client.models

/** An application as the service lists and describes it. */
data class ApplicationSummary(
  val packageName: String,
  val title: String?,
  val versionCode: Int?,
  val installed: Boolean?,
)

/** The "data" of an application list answer. */
data class ApplicationListData(val applications: List<ApplicationSummary>)

/** The "data" of an application details answer. */
data class ApplicationSummaryData(val applicationSummary: ApplicationSummary)

/** The "data" of an inventory answer. */
data class ApplicationPackageListData(val packages: List<ApplicationPackage>)

/** A package of the inventory. */
data class ApplicationPackage(val packageName: String)

/** The "data" of a progress answer. */
data class InstallationProgressData(val progress: Progress, val application: Application?)
