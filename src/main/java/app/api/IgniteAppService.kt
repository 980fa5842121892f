package app.api

import android.content.ServiceConnection
import android.os.Bundle
import app.session.SessionUpdateCallback
import java.util.Collections
import java.util.WeakHashMap
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.models.AppDetailsResponse
import com.welsavel.ignite.cl.aidl.client.models.AppListResponse
import com.welsavel.ignite.cl.aidl.client.models.AppsPackagesResponse
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.PerformActionResponse
import com.welsavel.ignite.cl.aidl.client.models.Progress
import com.welsavel.ignite.cl.aidl.client.models.TaskInfoResponse
import com.welsavel.ignite.cl.aidl.client.models.error.Error
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError

/**
 * Interface to be implemented by all Ignite related services.
 */
interface IgniteAppService : ServiceBinder, ServiceConnection {
  /**
   * API version of the service
   * */
  fun version(): String?

  /**
   * Indicates whether the current service is connected to the
   * Ignite service or not.
   * */
  fun isConnected(): Boolean

  /**
   * [get] The list of visible apps packages on the device where
   * the service is running.
   * */
  fun getApplications(
    callback: IResponseCallback<AppListResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
    environments: Bundle = Bundle(),
  )

  /**
   * [get] The list of all apps packages installed on the device where
   * the service is running.
   * */
  fun getInventory(
    callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
    metadata: Bundle,
    environments: Bundle,
  )

  /**
   * [get] Return whichever details we need to display the DF app to the user.
   * */
  fun getApplicationDetails(
    packageName: String,
    callback: IResponseCallback<AppDetailsResponse, Error, Progress>? = null,
    metadata: Bundle = Bundle(),
    environments: Bundle = Bundle(),
  )

  /**
   * [get] The status of a given task id
   * */
  fun getTaskInfo(
    id: String?,
    metadata: Bundle,
    callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
  )

  /**
   * [post] performs an action against a specific DF app
   * */
  fun performAction(
    packageName: String,
    actionType: String,
    metadata: Bundle,
    callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
  )

  /**
   * [post] performs an install task given the list of apps' packages names
   * */
  fun install(
    packageNames: List<String>,
    callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>? = null,
    metadata: Bundle = Bundle(),
    environments: Bundle = Bundle(),
  )

  /**
   * [delete] cancel a task with a given task id
   * */
  fun cancelTask(
    taskId: String?,
    metadata: Bundle,
  )

  companion object {
    private val sessionCallbacks = Collections.newSetFromMap(WeakHashMap<SessionUpdateCallback, Boolean>())

    /**
     * Registers a callback for the session of a connection; it hears the current session at once.
     */
    fun registerCallback(callback: SessionUpdateCallback) {
      synchronized(sessionCallbacks) { sessionCallbacks.add(callback) }
      callback.onSessionUpdated()
    }
  }
}
