/*
 * Drives an IgniteServiceClient against an in-process installer service binder that knows two
 * packages, and checks what each request's Recorder hears. Every test shares one setup: the init
 * block registers the binder under the client's bind intent, connects, and runs the main looper.
 * Requests are handled through the main looper, so each test fires its calls and then calls
 * InstallerDevice.idle before asserting. The assertions cover the recorded callback lines, the
 * service's install and task state, and the analytics broadcasts.
 */
package ignitetest

import android.app.Application
import android.os.Bundle
import app.api.IgniteServiceClient as Connection
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.client.common.RequestConfig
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
import ignite.IgniteServiceClient
import installerservice.InstallerServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IgniteRequestsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val service = InstallerServiceStandIn("s3cret", mapOf("com.example.puzzles" to "Puzzles", "com.example.notes" to "Notes"))
    /**
     * Built with the same key string as the service; this is the client the init block connects,
     * while the offline test builds a second one that never connects.
     */
    private val client = IgniteServiceClient(Connection(app, "s3cret"))

    init {
        // Registered before connect, so that the bind started by connect finds this binder.
        InstallerDevice.install(app, service)
        client.connect(object : IConnectionCallback {
            override fun onConnected() {}
            override fun onDisconnected(error: String?) {}
        })
        // Runs the posted bind and connection work, so each test starts from a connected client.
        InstallerDevice.idle()
    }

    /**
     * Recorder typed for install requests, whose errors are InstallationError and whose progress
     * events are InstallationProgress.
     */
    private fun installs() = Recorder<InstallationResponse, InstallationError, InstallationProgress>()

    /**
     * Recorder for the other requests, with the general Error and Progress types and the response
     * type R chosen per call.
     */
    private fun <R> requests() = Recorder<R, Error, Progress>()

    @Test
    fun installOverloadsHearEveryStepAndInstall() {
        val single = installs()
        client.install("com.example.puzzles", single)
        InstallerDevice.idle()
        // Only the first word of each line is compared, because the scheduled and start lines
        // carry a task id and the later lines carry whole model strings.
        assertEquals(listOf("scheduled", "start", "progress", "success"), single.heard.map { it.substringBefore(" ") })
        assertTrue(service.isInstalled("com.example.puzzles"))

        val bulk = installs()
        // The bulk overload takes several entries; the test expects exactly one success among them
        // and a last event that is an error with code 404.
        client.install(bulk, arrayOf("com.example.notes", "content://downloads/notes.apk"))
        val withMetadata = installs()
        // The partnerMetadata value in the first Bundle is expected to come back at the end of the
        // final event's text.
        client.install("com.example.notes", withMetadata, Bundle().apply { putString("partnerMetadata", "campaign-7") }, Bundle())
        val withConfig = installs()
        client.install("com.example.puzzles", withConfig, RequestConfig(silent = true))
        // A single idle runs all three queued requests before any of them is checked.
        InstallerDevice.idle()
        assertEquals(1, bulk.heard.count { it.startsWith("success") })
        assertTrue(bulk.heard.last(), bulk.heard.last().startsWith("error InstallationError(code=404"))
        assertTrue(withMetadata.heard.last().endsWith("partnerMetadata=campaign-7)"))
        assertTrue(withConfig.heard.last().startsWith("success"))
    }

    @Test
    fun refusedRequestsReachOnErrorWithoutAServiceCall() {
        val invalid = installs()
        // Not a valid package name, so the client answers with code 24 and a message echoing the
        // input, with no task or application.
        client.install("not a package", invalid)
        val tooMuch = installs()
        // Six int entries; this bundle is expected to be refused with code 23.
        val metadata = Bundle().apply { (1..6).forEach { putInt("key$it", it) } }
        client.install("com.example.notes", tooMuch, metadata)
        val offline = installs()
        // A fresh client that was never connected; its request is expected to fail with code 25.
        IgniteServiceClient(Connection(app, "s3cret")).install("com.example.notes", offline)
        InstallerDevice.idle()
        assertEquals(listOf("error InstallationError(code=24, message=Input Data is not valid: not a package, taskId=null, application=null)"), invalid.heard)
        assertTrue(tooMuch.heard.single().startsWith("error InstallationError(code=23"))
        assertTrue(offline.heard.single().startsWith("error InstallationError(code=25"))
        // Notes stays uninstalled, showing that none of the three refused requests installed
        // anything.
        assertTrue(!service.isInstalled("com.example.notes"))
    }

    @Test
    fun expiredSessionReAuthenticatesAndRetriesOnce() {
        // With one session set to expire, the client re-authenticates, retries, and the install
        // still succeeds.
        service.sessionsToExpire = 1
        val retried = installs()
        client.install("com.example.notes", retried)
        InstallerDevice.idle()
        assertTrue(retried.heard.last().startsWith("success"))
        // With two sessions set to expire, the retry also meets an expired session. No further
        // retry follows, so the recorder hears only one error, with code 14.
        service.sessionsToExpire = 2
        val expired = installs()
        client.install("com.example.puzzles", expired)
        InstallerDevice.idle()
        assertEquals(1, expired.heard.size)
        assertTrue(expired.heard.single().startsWith("error InstallationError(code=14"))
        // Every analytics event type broadcast so far, in the order sent, across both the retried
        // and the failed install.
        assertEquals(listOf(110002, 110003, 110000, 110003, 110003), InstallerDevice.analytics(app))
    }

    @Test
    fun requestsParseTheirResponses() {
        // Installs puzzles first, so that the inventory, the task query and the OPEN action have
        // an installed package to report on.
        client.install("com.example.puzzles", installs())
        InstallerDevice.idle()
        val info = requests<TaskInfoResponse>()
        client.getTaskInfo("task-2", info)
        val unknown = requests<TaskInfoResponse>()
        client.getTaskInfo("task-99", unknown)
        val inventory = requests<AppsPackagesResponse>()
        client.getInventory(inventory)
        val list = requests<AppListResponse>()
        client.getApplications(list)
        val details = requests<AppDetailsResponse>()
        client.getApplicationDetails("com.example.notes", details)
        val open = requests<PerformActionResponse>()
        // OPEN on the installed puzzles succeeds with a new task id; the same action on notes,
        // which is not installed, is expected to fail with code 400.
        client.performAction("com.example.puzzles", "OPEN", Bundle(), open)
        val refused = requests<PerformActionResponse>()
        client.performAction("com.example.notes", "OPEN", Bundle(), refused)
        InstallerDevice.idle()
        assertTrue(info.heard.single(), info.heard.single().contains("status=COMPLETED"))
        // An unknown id comes back through onError as a plain Error that carries that id.
        assertEquals("error Error(code=404, message=Unknown task: task-99, taskId=task-99)", unknown.heard.single())
        assertTrue(inventory.heard.single().startsWith("success AppsPackagesResponse(packages=[com.example.puzzles]"))
        // Notes is listed even though it is not installed, with installed=false and versionCode 1.
        assertTrue(list.heard.single().contains("ApplicationSummary(packageName=com.example.notes, title=Notes, versionCode=1, installed=false)"))
        assertTrue(details.heard.single().startsWith("success AppDetailsResponse(taskId=null, applicationSummary=ApplicationSummary(packageName=com.example.notes"))
        assertTrue(open.heard.single().startsWith("success PerformActionResponse(taskId=task-"))
        assertTrue(refused.heard.single().startsWith("error InstallationError(code=400"))
    }

    @Test
    fun cancelStopsAScheduledTaskAndTheQueueGoesOn() {
        val install = installs()
        client.install("com.example.notes", install)
        // Runs a single main-looper task, enough for onScheduled, so the task can be cancelled
        // before it starts.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The task id is the text after the "scheduled " prefix that Recorder writes.
        val taskId = install.heard.single().substringAfter("scheduled ")
        client.cancelTask(taskId)
        val next = installs()
        // A second install queued behind the cancelled one must still run to success.
        client.install("com.example.puzzles", next)
        InstallerDevice.idle()
        // The service marks the task CANCELLED, and the first recorder's last event is an error
        // with code 410.
        assertEquals("CANCELLED", service.taskStatus(taskId))
        assertTrue(install.heard.last().startsWith("error InstallationError(code=410"))
        assertTrue(!service.isInstalled("com.example.notes"))
        assertTrue(next.heard.last().startsWith("success"))
    }
}
