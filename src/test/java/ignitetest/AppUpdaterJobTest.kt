/*
 * Drives an app self-update job and a package-replaced receiver against an in-process installer
 * service and update backend. The code under test and the tests share state through one
 * preferences file. The job does nothing until an auto-update opt-in flag is set. After that it
 * asks the backend for the latest version, installs it and sets an update-started flag. When the
 * package is replaced, the receiver reads that flag, broadcasts success, clears the flag and logs
 * the stored tracking URL. await polls a condition while letting the installer device run queued
 * work, and fails after 20 seconds.
 */
package ignitetest

import android.app.Application
import android.content.Context
import android.content.Intent
import com.welsavel.ignite.aidl.sdk.R
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobReceiver
import com.welsavel.ignite.cl.aidl.jobs.AppUpdaterJobService
import installerservice.InstallerServiceStandIn
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import updatebackend.UpdateBackendStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdaterJobTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the job and receiver read and write, so the tests set and check their
     * flags directly.
     */
    private val prefs = app.getSharedPreferences("SERVICE_LAYER_SHARED_PREF", Context.MODE_PRIVATE)

    /**
     * Counts the broadcasts with the given action that the Robolectric shadow of the application
     * has recorded.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.count { it.action == action }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            InstallerDevice.idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun selfUpdateJobAsksTheBackendAndInstalls() {
        val service = InstallerServiceStandIn("", mapOf(app.packageName to "Word Search"))
        InstallerDevice.install(app, service)
        UpdateBackendStandIn(app.getString(R.string.serviceApiApkFetchUrl)).use { backend ->
            HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
            backend.publish(app.packageName, 3)
            val job = Robolectric.buildService(AppUpdaterJobService::class.java).create().get()
            // Without the opt-in flag, onStartJob returns false and the backend receives no
            // request.
            assertFalse(job.onStartJob(null))
            assertTrue(backend.requests.isEmpty())

            prefs.edit().putBoolean("KEY_AUTO_UPDATE_OPT_IN", true).commit()
            assertTrue(job.onStartJob(null))
            await { service.isInstalled(app.packageName) }
            assertTrue(prefs.getBoolean("KEY_APP_UPDATE_START", false))
            // Exactly one request is expected: the package name, current version code 1 and
            // autoUpdate=true.
            assertEquals("/v1/apk/latest_version?packageName=in.mellavo&versionCode=1&autoUpdate=true", backend.requests.single())

            // With sessionsToExpire set to 2, the next run is expected to fail. It sends one
            // failure broadcast and clears the started flag.
            service.sessionsToExpire = 2
            job.onStartJob(null)
            await { broadcasts("com.welsavel.ignite.ACTION_APP_UPDATE_FAILED") == 1 }
            assertFalse(prefs.getBoolean("KEY_APP_UPDATE_START", true))
        }
    }

    @Test
    fun packageReplacedReceiverReportsOnlyAMarkedUpdate() {
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
        // Without the started flag, a package-replaced intent sends no success broadcast.
        AppUpdaterJobReceiver().onReceive(app, replaced)
        assertEquals(0, broadcasts("com.welsavel.ignite.ACTION_APP_UPDATE_SUCCESS"))

        // With the flag and a stored tracking URL, one success broadcast follows, the flag is
        // cleared and the URL is logged.
        prefs.edit().putBoolean("KEY_APP_UPDATE_START", true).putString("KEY_MMP_URL", "https://tracker.example/i?id=7").commit()
        AppUpdaterJobReceiver().onReceive(app, replaced)
        assertEquals(1, broadcasts("com.welsavel.ignite.ACTION_APP_UPDATE_SUCCESS"))
        assertFalse(prefs.getBoolean("KEY_APP_UPDATE_START", true))
        assertEquals("Calling MMP Url Tracking Url: https://tracker.example/i?id=7", ShadowLog.getLogsForTag("[AppUpdaterJobUtils]").last().msg)
    }
}
