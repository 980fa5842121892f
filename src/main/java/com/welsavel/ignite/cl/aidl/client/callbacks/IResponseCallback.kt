package com.welsavel.ignite.cl.aidl.client.callbacks

import com.welsavel.ignite.cl.aidl.client.models.TaskInfo

/**
 * Hears the course of one request: scheduled, started, progress, then success or error.
 */
interface IResponseCallback<R, E, P> {
  fun onScheduled(taskInfo: TaskInfo)

  fun onStart(taskInfo: TaskInfo)

  /**
   * P is the progress type, for example InstallationProgress for installs.
   */
  fun onProgress(taskProgress: P)

  fun onSuccess(taskResponse: R)

  fun onError(error: E)
}
