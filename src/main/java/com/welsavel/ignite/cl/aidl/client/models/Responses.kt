package com.welsavel.ignite.cl.aidl.client.models

/**
 * Base of the results the service returns; [partnerMetaData] echoes the caller's metadata.
 */
abstract class Response<T>(var partnerMetaData: String? = null)

/**
 * Base of the progress a task reports: a value in percent and the step it is in.
 */
open class Progress(val value: Double, val action: String?)

/**
 * Not a data class: equality is by identity, and toString leaves out partnerMetadata.
 */
class InstallationProgress(
  val taskId: String,
  value: Double,
  action: String?,
  val partnerMetadata: String?,
  val application: Application?,
) : Progress(value, action) {
  override fun toString() = "InstallationProgress(taskId=$taskId, value=$value, action=$action, application=$application)"
}

/**
 * partnerMetadata is passed up to Response, so both fields start equal. Only the base field is var
 * and can change later.
 */
data class InstallationResponse(
  val taskId: String,
  val application: Application,
  val partnerMetadata: String?,
) : Response<Application>(partnerMetadata)

data class PerformActionResponse(
  val taskId: String,
  val application: Application,
  val partnerMetadata: String?,
) : Response<Application>(partnerMetadata)

data class TaskInfoResponse(
  val taskInfo: TaskInfo,
  val taskId: String,
  val partnerMetadata: String?,
) : Response<TaskInfo>(partnerMetadata)

data class AppsPackagesResponse(
  val packages: List<String>,
  val taskId: String,
  val partnerMetadata: String?,
) : Response<List<String>>(partnerMetadata)

/**
 * No metadata is passed, so partnerMetaData stays null unless it is set later.
 */
data class AppDetailsResponse(
  val taskId: String?,
  val applicationSummary: ApplicationSummary,
) : Response<ApplicationSummary>()

/**
 * Like AppDetailsResponse, it starts with a null partnerMetaData and carries no taskId.
 */
data class AppListResponse(
  val applications: List<ApplicationSummary>,
) : Response<List<ApplicationSummary>>()
