/*
 * Binds a client app to the remote Ignite service and routes its requests to per-feature queues.
 * The constructor reads the client id from the app manifest and sets up default queues. connect()
 * resolves and binds the service, then onServiceConnected() builds a client context and swaps in
 * its logger, connection manager and queues. Registered connection callbacks are shared by every
 * caller and are told of each connect, disconnect or error. disconnect() unbinds only once the
 * last callback is removed.
 */
package app.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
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
import ignite.IgniteServiceApi
import app.analytics.AnalyticsSender
import app.session.InstallSettings
import app.error.ErrorListener
import logging.Logger
import install.IgniteInstaller
import install.InstallerBase
import app.tasks.TaskQueue
import app.tasks.TaskQueueImpl
import app.taskinfo.TaskInfoQueue
import app.taskinfo.TaskInfoQueueImpl
import app.inventory.InventoryQueue
import app.inventory.InventoryQueueImpl
import app.details.AppDetailsQueue
import app.details.AppDetailsQueueImpl
import app.applist.AppListQueue
import app.applist.AppListQueueImpl
import app.action.ActionQueue
import app.action.ActionQueueImpl
import app.config.ConfigurationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handles the [ServiceConnection] with IgniteService
 *
 * @param context is a caller context to which this service to be bound.
 * @param clientSecret is client app secret given by IgniteService SDK.
 */
class IgniteServiceClient(
      private val context: Context,
      private val clientSecret: String
) : IgniteAppService, InstallSettings.Listener, ErrorListener {

      /**
       * Set in onServiceConnected() to the wrapped binder interface, and reset to null when setup
       * fails or the service disconnects.
       */
      internal var service: IgniteServiceApi? = null

      /**
       * Stays null until onServiceConnected() copies it from the client context, so every earlier
       * debug call logs nothing. It is cleared again in onServiceDisconnected().
       */
      internal var logger: Logger? = null

      /**
       * Its isActive() is the only input to isConnected(). It is null before the first successful
       * bind, so isConnected() is false until then.
       */
      private var connectionManager: InstallSettings? = null

      /**
       * Copy-on-write, so the lambdas posted below can iterate it while connect() or disconnect()
       * add or remove entries. connect() checks contains() first, so a callback appears at most
       * once.
       */
      private val callbacks: MutableList<IConnectionCallback> = CopyOnWriteArrayList()

      private val clientId: String

      private val sessionFactory: ApiFactory

      /**
       * These seven queues start as default instances so requests made before binding have a
       * target. onServiceConnected() replaces all of them with the client context's queues.
       */
      private var taskQueue: TaskQueue
      private var taskInfoQueue: TaskInfoQueue
      private var installationQueue: InstallerBase
      private var appDetailsQueue: AppDetailsQueue
      private var appListQueue: AppListQueue
      private var actionQueue: ActionQueue
      private var inventoryQueue: InventoryQueue

      /**
       * Construction fails with ConfigurationException when the manifest meta-data has no
       * non-empty client id, so a misconfigured app cannot create a client.
       */
      init {
            sessionFactory = ApiFactory()
            taskQueue = TaskQueueImpl()
            taskInfoQueue = TaskInfoQueueImpl()
            installationQueue = IgniteInstaller()
            appListQueue = AppListQueueImpl()
            appDetailsQueue = AppDetailsQueueImpl()
            inventoryQueue = InventoryQueueImpl()
            actionQueue = ActionQueueImpl()

            val packageManager = context.packageManager
            val applicationInfo =
                  packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                  )
            // Written on the companion object, so every instance shares it and the most recently
            // constructed client sets the value.
            packageName = context.packageName
            val metaData = applicationInfo.metaData
            val string =
                  metaData?.getString("com.welsavel.ignite.aidl.CLIENT_ID")
            // isNullOrEmpty() covers a missing meta-data bundle, a missing key and an empty value
            // alike.
            if (string.isNullOrEmpty()) {
                  throw ConfigurationException(context.getString(R.string.missing_client_id))
            }
            clientId = string
      }

      /**
       * The callback is registered first, so it also hears later connection events. Binding
       * happens only when not yet connected; an already connected client just confirms to this
       * caller.
       */
      override fun connect(callback: IConnectionCallback) {
            logger?.debug("[Ignite Svc Cxn API] connect($callback)")
            // Orchestrated connection requests
            if (!callbacks.contains(callback)) {
                  logger?.debug("[Ignite Svc Cxn API] $callback is a new one. Adding to the list of callbacks.")
                  callbacks.add(callback)
            }
            if (!isConnected()) {
                  val implicitIntent = Intent("com.welsavel.ignite.cl.IgniteRemoteService")
                  val packageManager = context.packageManager
                  // Resolves the implicit action to an installed service, then binds by explicit
                  // class name in the first matching package. If several packages match, the order
                  // of the query result decides which one is used.
                  val resolveInfo = packageManager.queryIntentServices(implicitIntent, 0)
                  val targetPackage = if (resolveInfo.isNotEmpty()) {
                        val resolved = resolveInfo.firstOrNull()
                        resolved?.serviceInfo?.packageName
                  } else {
                        null
                  }
                  // No provider was found, so every registered callback is told of the failure,
                  // not only the one passed in.
                  if (targetPackage.isNullOrEmpty()) {
                        callbacks.forEach { action ->
                              postOnMainThread { action.onDisconnected("Connection failed to unknown reason.") }
                        }
                  } else {
                        val explicitIntent = Intent()
                        explicitIntent.setClassName(
                              targetPackage,
                              "com.welsavel.ignite.cl.IgniteRemoteService"
                        )

                        // A false return means the system refused the bind. The same failure is
                        // sent to all callbacks.
                        if (!context.bindService(
                                    explicitIntent,
                                    this,
                                    Context.BIND_AUTO_CREATE
                              )
                        ) {
                              postOnMainThread {
                                    callbacks.forEach {
                                          it.onDisconnected("Connection failed to unknown reason.")
                                    }
                              }
                        } else {
                              // Ignore - done via #onServiceConnected()
                              return
                        }
                  }
                  // Reached only on the two failure paths (no provider, or bind refused), because
                  // a successful bind returns early.
                  AnalyticsSender.sendEvent(
                        context,
                        110001,
                        "Connection failed to unknown reason."
                  )
            } else {
                  // Only the calling callback is told; other registered callbacks got their
                  // onConnected() earlier.
                  postOnMainThread { callback.onConnected() }
            }
      }

      /**
       * The given callback is always told it is disconnected, even when the binding stays open for
       * other callbacks. Passing null removes nothing, so the call unbinds only if the list is
       * already empty.
       */
      override fun disconnect(callback: IConnectionCallback?) {
            logger?.debug("[Ignite Svc Cxn API] disconnect($callback)")
            if (callback != null) {
                  logger?.debug("[Ignite Svc Cxn API] removing callback $callback")
                  callbacks.remove(callback)
            }
            if (callbacks.isEmpty() && isConnected()) {
                  AnalyticsSender.sendEvent(
                        context,
                        110005,
                        null
                  )
                  // The connection manager is released before unbindService(), so isConnected() no
                  // longer reports true once the binding is gone.
                  connectionManager?.release()
                  context.unbindService(this)
                  logger?.debug("[Ignite Svc Cxn API] is disconnected")
            }
            runOnMainThread {
                  callback?.onDisconnected()
            }
      }

      /**
       * Listener hook from the connection manager. It fans out onConnected() to every registered
       * callback and records an analytics event.
       */
      override fun onConnected() {
            postOnMainThread { callbacks.forEach { it.onConnected() } }
            AnalyticsSender.sendEvent(
                  context,
                  110000,
                  null
            )
      }

      /**
       * queryLocalInterface() returns the implementation directly when the binder lives in this
       * process; otherwise Stub.asInterface() builds a proxy. Either way the result is wrapped in
       * SafeIgniteService before use.
       */
      override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val api =
                  service.queryLocalInterface("com.welsavel.ignite.cl.aidl.IIgniteServiceAPI")
                        .let { if (it is IgniteServiceApi) it else IgniteServiceApi.Stub.asInterface(service)!! }
                        .let { SafeIgniteService(it) }
            // Assigned before createApi() so the service is already reachable while the client
            // context is built; the catch block resets it.
            this.service = api
            try {
                  // The remote version() is passed to the factory, so a failure to read it also
                  // ends in the catch block below.
                  val clientContext = sessionFactory
                        .createApi(
                              api,
                              api.version(),
                              context,
                              this,
                              clientId,
                              clientSecret
                        )
                  AnalyticsSender.sendEvent(
                        context,
                        110002,
                        null
                  )
                  // After this point all request methods use the connected session's queues
                  // instead of the defaults from init.
                  this.logger = clientContext.logger
                  this.connectionManager = clientContext.connectionManager
                  this.taskInfoQueue = clientContext.taskInfoQueue
                  this.inventoryQueue = clientContext.inventoryQueue
                  this.taskQueue = clientContext.taskQueue
                  this.appListQueue = clientContext.appListQueue
                  this.appDetailsQueue = clientContext.appDetailsQueue
                  this.installationQueue = clientContext.installationQueue
                  this.actionQueue = clientContext.actionQueue
                  logger?.debug("onServiceConnected()")
                  // Marks the session connected; isConnected() now follows
                  // connectionManager.isActive().
                  connectionManager?.setState(InstallSettings.Connected)
            } catch (t: Exception) {
                  logger?.error(t) ?: Log.e(
                        "[Ignite Svc Cxn API]",
                        "failed to connect service",
                        t
                  )
                  this.service = null
                  context.unbindService(this)
                  callbacks.forEach { action -> postOnMainThread { action.onDisconnected(t.message) } }
                  callbacks.clear()
            }
      }

      /**
       * Called by the system when the remote process goes away. The queues obtained from the
       * session are kept, and the connection manager is released but not cleared.
       */
      override fun onServiceDisconnected(className: ComponentName) {
            logger?.debug("onServiceDisconnected()")
            connectionManager?.release()
            logger = null
            service = null
            postOnMainThread { callbacks.forEach { it.onDisconnected(null) } }
      }

      /**
       * Returns null when no service is bound, because the call goes through the nullable service
       * field.
       */
      override fun version(): String? = runSafely(null, null) {
            logger?.debug("[Ignite Svc Cxn API] version()")
            service?.version()
      }

      /**
       * Service errors are reported to every callback as a disconnect with the error's message.
       * Nothing is unbound or released here.
       */
      override fun notifyError(error: Error) {
            postOnMainThread {
                  val message: String? = error.message
                  postOnMainThread {
                        callbacks.forEach { callback -> callback.onDisconnected(message) }
                  }
            }
      }

      /**
       * Passes the request to the current installation queue, which is the default from init until
       * a session is connected.
       */
      override fun install(
            data: List<String>,
            callback: IResponseCallback<InstallationResponse, InstallationError, InstallationProgress>?,
            metadata: Bundle,
            action: Bundle,
      ) {
            installationQueue.launch(
                  params = InstallerBase.Params(
                        data = data,
                        callback = callback,
                        metadata = metadata,
                        action = action,
                        context = context,
                  )
            )
      }

      /**
       * Cancellation carries no callback, so the caller gets no result from this call.
       */
      override fun cancelTask(taskId: String?, metadata: Bundle) {
            taskQueue.launch(TaskQueue.TaskAction(taskId = taskId, metadata = metadata))
      }

      /**
       * Looks up a task's status through the task-info queue; the result arrives through the
       * callback.
       */
      override fun getTaskInfo(
            taskId: String?,
            metadata: Bundle,
            callback: IResponseCallback<TaskInfoResponse, Error, Progress>?,
      ) {
            taskInfoQueue.launch(
                  TaskInfoQueue.Request(
                        taskId = taskId,
                        callback = callback,
                        metadata = metadata
                  )
            )
      }

      /**
       * Like install(), this passes the caller's context along with the request.
       */
      override fun getApplicationDetails(
            data: String,
            callback: IResponseCallback<AppDetailsResponse, Error, Progress>?,
            metadata: Bundle,
            action: Bundle,
      ) {
            appDetailsQueue.launch(
                  AppDetailsQueue.AppDetailsAction(
                        data = data,
                        callback = callback,
                        metadata = metadata,
                        action = action,
                        context = context,
                  )
            )
      }

      /**
       * Requests the application list; the result is delivered only through the callback.
       */
      override fun getApplications(
            callback: IResponseCallback<AppListResponse, Error, Progress>?,
            metadata: Bundle,
            action: Bundle,
      ) {
            appListQueue.launch(
                  AppListQueue.Request(
                        callback = callback,
                        metadata = metadata,
                        action = action,
                  )
            )
      }

      /**
       * Requests the package inventory through the inventory queue; the result arrives through the
       * callback.
       */
      override fun getInventory(
            callback: IResponseCallback<AppsPackagesResponse, Error, Progress>?,
            metadata: Bundle,
            action: Bundle,
      ) {
            inventoryQueue.launch(
                  InventoryQueue.Request(
                        callback = callback,
                        metadata = metadata,
                        action = action
                  )
            )
      }

      /**
       * Comparing with true turns a null connection manager into false.
       */
      override fun isConnected(): Boolean = connectionManager?.isActive() == true

      /**
       * The packageName argument becomes the request's appName. Inside this method it hides the
       * companion packageName.
       */
      override fun performAction(
            packageName: String,
            actionType: String,
            metadata: Bundle,
            callback: IResponseCallback<PerformActionResponse, Error, Progress>?,
      ) {
            actionQueue.launch(
                  ActionQueue.Request(
                        appName = packageName,
                        type = actionType,
                        metadata = metadata,
                        callback = callback
                  )
            )
      }

      companion object {

            /**
             * Empty until the first instance is constructed; it then holds the host app's own
             * package name.
             */
            var packageName = ""
      }
}
