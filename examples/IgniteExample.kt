/*
 * Runs the installer-service client the way a host app would, on one Robolectric Application, and
 * prints what each step reports. A client built before any service is installed shows the unbound
 * case. After InstallerDevice.install, the SDK singleton is initialized with the same secret,
 * connected, and sent installs and other requests, each with its own Printer. Requests are queued
 * first, and InstallerDevice.idle() runs after each batch, so the callbacks print after the whole
 * batch is sent. The self-update job then runs against UpdateBackendStandIn and the app's shared
 * preferences, followed by the package-replaced receiver, a disconnect, and a client built from a
 * manifest with its client id removed.
 */
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.api.IgniteServiceClient as Connection
import app.config.ConfigurationException
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.IgniteServiceSdk
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.callbacks.IResponseCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
import com.welsavel.ignite.cl.aidl.client.models.InstallationProgress
import com.welsavel.ignite.cl.aidl.client.models.InstallationResponse
import com.welsavel.ignite.cl.aidl.client.models.TaskInfo
import com.welsavel.ignite.cl.aidl.client.models.error.InstallationError
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobReceiver
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService
import ignitetest.InstallerDevice
import installerservice.InstallerServiceStandIn
import javax.net.ssl.HttpsURLConnection
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import updatebackend.UpdateBackendStandIn
import kotlin.system.exitProcess

/**
 * The installer-service client as a host app uses it, against the service stand-in on a
 * Robolectric device: connect, version, installs, the other requests, the self-update job and
 * the package-replaced receiver, disconnect, a manifest without client id.
 */
@RunWith(RobolectricTestRunner::class)
class IgniteExample {
    /**
     * Every client, service, job and receiver below gets this one Application, so its preferences,
     * package info and broadcasts are shared across all steps.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same value is handed to the service, to both client connections, to the SDK init and to
     * the job schedule.
     */
    private val secret = "word-search-secret"

    /**
     * The disconnect at the end passes this same object, so one callback hears both connection
     * events.
     */
    private val connection = object : IConnectionCallback {
        override fun onConnected() = println("connected")
        override fun onDisconnected(error: String?) = println("disconnected: $error")
    }

    /** Prints what one request hears. */
    private class Printer<R, E, P>(private val name: String) : IResponseCallback<R, E, P> {
        /**
         * Holds the task id from the last onScheduled; it stays null until that callback runs, and
         * the cancel step reads it.
         */
        var scheduled: String? = null
        override fun onScheduled(taskInfo: TaskInfo) {
            scheduled = taskInfo.taskId
            println("[$name] scheduled ${taskInfo.taskId}")
        }
        override fun onStart(taskInfo: TaskInfo) = println("[$name] started ${taskInfo.taskId}")
        override fun onProgress(taskProgress: P) = println("[$name] progress $taskProgress")
        override fun onSuccess(taskResponse: R) = println("[$name] success $taskResponse")
        override fun onError(error: E) = println("[$name] error $error")
    }

    @Test
    fun run() {
        println("-- no installer service on the device")
        // This uses a different IgniteServiceClient from the aliased Connection it wraps, and it
        // is built before any service exists, so the printed isConnected and version show the
        // unbound state.
        val lonely = ignite.IgniteServiceClient(Connection(app, secret))
        lonely.connect(connection)
        InstallerDevice.idle()
        println("isConnected = ${lonely.isConnected()}, version = ${lonely.version()}")

        println("-- installer service installed")
        // The service knows three packages, including the host app's own, which the self-update
        // step later checks with isInstalled; "com.example.missing" in the bulk request is not
        // among them.
        val service = InstallerServiceStandIn(secret, mapOf(
            app.packageName to "Word Search", "com.example.puzzles" to "Puzzles", "com.example.notes" to "Notes"))
        InstallerDevice.install(app, service)
        IgniteServiceSdk.init(app, secret)
        // This is read after init, so it returns the client that init set up with this app and
        // secret.
        val client = IgniteServiceSdk.instance()
        client.connect(connection)
        InstallerDevice.idle()
        println("isConnected = ${client.isConnected()}")
        println("version = ${client.version()}")

        println("-- installs")
        client.install("com.example.puzzles", Printer("single"))
        // In the bulk overload the callback comes first and the package names follow as an array.
        client.install(Printer("bulk"), arrayOf("com.example.notes", "com.example.missing"))
        client.install("com.example.notes", Printer("metadata+action"),
            Bundle().apply { putString("partnerMetadata", "spring-campaign") }, Bundle().apply { putString("open", "after") })
        client.install("com.example.puzzles", Printer("config"), RequestConfig(silent = true, priority = 1))
        client.install("not a package name", Printer("invalid"))
        // Metadata with six int entries, k1 to k6, each holding its own index.
        client.install("com.example.notes", Printer("metadata too big"), Bundle().apply { (1..6).forEach { putInt("k$it", it) } })
        // A single idle covers all six requests above, so their callbacks print only after every
        // request has been sent.
        InstallerDevice.idle()
        // This is set on the service just before the next install, so that request's printer shows
        // how the client copes with it.
        service.sessionsToExpire = 1
        client.install("com.example.notes", Printer("after session expiry"))
        InstallerDevice.idle()

        println("-- other requests")
        client.getTaskInfo("task-3", Printer("task info"))
        client.getInventory(Printer("inventory"))
        client.getApplications(Printer("applications"))
        client.getApplicationDetails("com.example.notes", Printer("details"))
        client.performAction("com.example.puzzles", "OPEN", Bundle(), Printer("open"))
        InstallerDevice.idle()
        // The type arguments must be written out here, because no install call fixes them at this
        // point.
        val toCancel = Printer<InstallationResponse, InstallationError, InstallationProgress>("to cancel")
        client.install("com.example.notes", toCancel)
        // Only one main-looper task runs, so the cancel goes out while the install is still open;
        // if onScheduled has not run yet, scheduled stays null and let skips the cancel.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val scheduled = toCancel.scheduled
        scheduled?.let { client.cancelTask(it) }
        InstallerDevice.idle()
        // When nothing was scheduled, the safe call prints null instead of asking the service.
        println("task $scheduled is ${scheduled?.let { service.taskStatus(it) }}")
        println("analytics events = ${InstallerDevice.analytics(app)}")

        println("-- self-update job")
        AppUpdaterJobService.schedule(app, secret)
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        println("scheduled jobs = ${scheduler.allPendingJobs.map { it.service.className }}")
        val prefs = app.getSharedPreferences("SERVICE_LAYER_SHARED_PREF", Context.MODE_PRIVATE)
        // use closes the backend when the block ends. The default SSL socket factory set next is
        // process-wide and stays in place after the block.
        UpdateBackendStandIn(app.getString(R.string.serviceApiApkFetchUrl)).use { backend ->
            HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
            backend.publish(app.packageName, 5)
            // onStartJob is called directly with null parameters, first before the opt-in is
            // stored and then after it.
            val job = Robolectric.buildService(AppUpdaterJobService::class.java).create().get()
            println("opted out: job runs = ${job.onStartJob(null)}")
            // commit writes synchronously, so the second onStartJob already sees the opt-in flag
            // and tracker URL.
            prefs.edit().putBoolean("KEY_AUTO_UPDATE_OPT_IN", true).putString("KEY_MMP_URL", "https://tracker.example/installed?app=word-search").commit()
            println("opted in: job runs = ${job.onStartJob(null)}")
            // Polls for up to 20,000 ms, idling the device and sleeping 20 ms per round, so there
            // are at most about 1,000 rounds. The loop ends early once the service reports the
            // host package installed.
            val end = System.currentTimeMillis() + 20_000
            while (!service.isInstalled(app.packageName) && System.currentTimeMillis() < end) {
                InstallerDevice.idle()
                Thread.sleep(20)
            }
            println("backend asked: ${backend.requests}")
            println("host app updated = ${service.isInstalled(app.packageName)}, update mark = ${prefs.getBoolean("KEY_APP_UPDATE_START", false)}")
        }
        // The receiver is invoked directly, without a real package replacement; the print keeps
        // only broadcasts whose action starts with the given prefix.
        AppUpdaterJobReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        println("after package replaced: update mark = ${prefs.getBoolean("KEY_APP_UPDATE_START", false)}, broadcasts = " +
            shadowOf(app).broadcastIntents.map { it.action }.filter { it!!.startsWith("com.welsavel.ignite.ACTION") })

        client.disconnect(connection)
        InstallerDevice.idle()
        println("after disconnect isConnected = ${client.isConnected()}")

        println("-- manifest without client id")
        // Removing the CLIENT_ID meta-data before building a connection tests the configuration
        // check. Only ConfigurationException is caught, so any other exception fails the test.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("com.welsavel.ignite.aidl.CLIENT_ID")
        try {
            Connection(app, secret)
        } catch (e: ConfigurationException) {
            println("refused: ${e.message}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs this class through JUnitCore and turns the result into exit code 0 or 1.
            exitProcess(if (JUnitCore.runClasses(IgniteExample::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
