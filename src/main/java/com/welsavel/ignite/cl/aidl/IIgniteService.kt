/*
 * Declares the client API of a service extending BaseService: connecting and disconnecting,
 * installing one or several items, querying task info, inventory, applications and application
 * details, performing an action on a package, cancelling a task and reading a version. Requests
 * take an optional IResponseCallback typed by response, error and progress models, with installs
 * using InstallationError and InstallationProgress and the others using the generic Error and
 * Progress. Overloads differ only in which optional metadata and action Bundles and RequestConfig
 * they expose.
 */
package com.welsavel.ignite.cl.aidl

import android.os.Bundle

import app.api.BaseService
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.Version
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

interface IIgniteService : BaseService {

  /**
   * Unlike disconnect, this takes a non-null callback.
   */
  fun connect(callback: IConnectionCallback)

  /**
   * Disconnects from the service.
   */
  fun disconnect(callback: IConnectionCallback?)

  fun isConnected(): Boolean

  /**
   *  Method which will proceed to install application which are provided in [data].
   */
  fun install(data: String, config: RequestConfig = RequestConfig())

  /**
   * Kotlin evaluates each default argument per call, so a caller omitting metadata, action or
   * config gets a fresh empty Bundle and a new RequestConfig.
   */
  fun install(
    data: String,
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    metadata: Bundle = Bundle(),
    action: Bundle = Bundle(),
    config: RequestConfig = RequestConfig()
  )

  fun install(
    data: String,
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    metadata: Bundle = Bundle(),
    config: RequestConfig = RequestConfig()
  )

  fun install(
    data: String,
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    config: RequestConfig = RequestConfig()
  )

  /**
   * Takes several items at once as an array of strings, where the overloads above take a single
   * string.
   */
  fun install(data: Array<String>, config: RequestConfig = RequestConfig())

  /**
   * In the array overloads callback comes first and data has no default, so a caller keeping the
   * default callback must pass data by name.
   */
  fun install(
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    data: Array<String>,
    config: RequestConfig = RequestConfig()
  )

  fun install(
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    metadata: Bundle = Bundle(),
    action: Bundle = Bundle(),
    data: Array<String>,
    config: RequestConfig = RequestConfig()
  )
  fun install(
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    metadata: Bundle = Bundle(),
    data: Array<String>,
    config: RequestConfig = RequestConfig()
  )

  /**
   * Looks up a task by its taskId string and, unlike install, has no RequestConfig parameter.
   */
  fun getTaskInfo(
    taskId: String,
    callback: IResponseCallback<TaskInfoResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
  )

  /**
   * Requests the inventory; the result is delivered to [callback].
   */
  fun getInventory(
    callback: IResponseCallback<AppsPackagesResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
    action: Bundle = Bundle(),
  )

  fun getApplications(
    callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
  )

  fun getApplications(
    callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
  )

  fun getApplications(
    callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
    action: Bundle = Bundle(),
  )

  fun getApplicationDetails(
    data: String,
    callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
  )

  fun getApplicationDetails(
    data: String,
    callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
  )

  fun getApplicationDetails(
    data: String,
    callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
    action: Bundle = Bundle(),
  )

  /**
   * The callback comes last, after metadata, so passing a callback positionally also requires
   * passing metadata.
   */
  fun performAction(
    packageName: String,
    actionType: String,
    metadata: Bundle = Bundle(),
    callback: IResponseCallback<PerformActionResponse, Error, Progress>? = null
  )

  /**
   * There is no callback parameter, so no outcome of the cancellation comes back through this
   * method.
   */
  fun cancelTask(
    taskId: String,
    metadata: Bundle = Bundle()
  )

  /**
   * The return type is nullable, so callers must handle a missing version.
   */
  fun version(): Version?
}
