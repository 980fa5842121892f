/*
 * Tests a client that binds to an installer service, authenticates with a secret, reads the
 * service's version and reports connection changes through a callback. connect installs the given
 * service on the test device unless null is passed, then builds the client, connects, and runs
 * queued device work so the callbacks fire before any assertion. heard keeps the callback calls in
 * order, and the device's analytics list collects codes as the connection moves through its steps.
 */
package ignitetest

import android.app.Application
import app.api.IgniteServiceClient as Connection
import app.config.ConfigurationException
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import com.welsavel.ignite.cl.aidl.exceptions.IgniteServiceSdkException
import ignite.IgniteServiceClient
import installerservice.InstallerServiceStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IgniteConnectionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val callback = object : IConnectionCallback {
        override fun onConnected() { heard.add("connected") }
        override fun onDisconnected(error: String?) { heard.add("disconnected: $error") }
    }

    /**
     * By default the client and the installed service share the same secret, so the connection
     * authenticates.
     */
    private fun connect(secret: String = "s3cret", service: InstallerServiceStandIn? = InstallerServiceStandIn("s3cret", emptyMap())): IgniteServiceClient {
        service?.let { InstallerDevice.install(app, it) }
        // Idling the device after connect lets the callback arrive before connect returns.
        return IgniteServiceClient(Connection(app, secret)).also { it.connect(callback); InstallerDevice.idle() }
    }

    @Test
    fun connectAuthenticatesReadsVersionAndDisconnects() {
        val client = connect()
        assertEquals(listOf("connected"), heard)
        assertTrue(client.isConnected())
        // The version comes from the service: code 32, and "Installable" as the first feature's
        // type.
        val version = client.version()!!
        assertEquals(32, version.versionCode)
        assertEquals("Installable", version.features!!.first().type)
        client.disconnect(callback)
        InstallerDevice.idle()
        assertFalse(client.isConnected())
        // After a full connect and disconnect, these four analytics codes are expected in this
        // order.
        assertEquals(listOf(110002, 110003, 110000, 110005), InstallerDevice.analytics(app))
    }

    @Test
    fun failuresReachTheConnectionCallback() {
        // With no service installed, the callback receives a generic failure message.
        connect(service = null)
        assertEquals(listOf("disconnected: Connection failed to unknown reason."), heard)
        heard.clear()
        // A wrong secret triggers an authentication failure that names the client id, leaves the
        // client disconnected and records two codes.
        val refused = connect(secret = "wrong")
        assertEquals(listOf("disconnected: Authentication failed for client word-search-client"), heard)
        assertFalse(refused.isConnected())
        assertEquals(listOf(110002, 110004), InstallerDevice.analytics(app))
        heard.clear()
        // A version answer the client cannot read ends the connection attempt too.
        connect(service = InstallerServiceStandIn("s3cret", emptyMap()).apply { versionData = JSONObject().put("code", 503) })
        assertEquals(1, heard.size)
        assertTrue(heard.single().startsWith("disconnected: "))
    }

    @Test
    fun versionErrorIsThrownAndNoConnectionGivesNull() {
        // Without a connection, version() returns null instead of throwing.
        assertNull(IgniteServiceClient(Connection(app, "s3cret")).version())
        val service = InstallerServiceStandIn("s3cret", emptyMap())
        val client = connect(service = service)
        // Once connected, a version payload with a code and a message is thrown as an exception
        // whose message is "code - message".
        service.versionData = JSONObject().put("code", 503).put("message", "Service is updating")
        try {
            client.version()
            fail()
        } catch (e: IgniteServiceSdkException) {
            assertEquals("503 - Service is updating", e.message)
        }
    }

    @Test
    fun missingClientIdIsRefused() {
        // Removing the client id from the app's manifest metadata makes the constructor throw a
        // configuration exception carrying the missing_client_id string.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("com.welsavel.ignite.aidl.CLIENT_ID")
        try {
            Connection(app, "s3cret")
            fail()
        } catch (e: ConfigurationException) {
            assertEquals(app.getString(com.welsavel.ignite.aidl.sdk.R.string.missing_client_id), e.message)
        }
    }
}
