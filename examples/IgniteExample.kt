import android.app.Application
import app.api.IgniteServiceClient as Connection
import app.config.ConfigurationException
import com.welsavel.ignite.cl.aidl.IIgniteService
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback
import ignitetest.InstallerDevice
import installerservice.InstallerServiceStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The installer-service client as a caller uses it, against the service stand-in on a
 * Robolectric device: connect, version, requests, disconnect.
 */
@RunWith(RobolectricTestRunner::class)
class IgniteExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val secret = "word-search-secret"

    private val connection = object : IConnectionCallback {
        override fun onConnected() = println("connected")
        override fun onDisconnected(error: String?) = println("disconnected: $error")
    }

    private fun client(): IIgniteService = ignite.IgniteServiceClient(Connection(app, secret))

    @Test
    fun run() {
        println("-- no installer service on the device")
        val lonely = client()
        lonely.connect(connection)
        InstallerDevice.idle()
        println("isConnected = ${lonely.isConnected()}, version = ${lonely.version()}")

        println("-- installer service installed")
        val service = InstallerServiceStandIn(secret, mapOf("com.example.puzzles" to "Puzzles", "com.example.notes" to "Notes"))
        InstallerDevice.install(app, service)
        val client = client()
        client.connect(connection)
        InstallerDevice.idle()
        println("isConnected = ${client.isConnected()}")
        println("version = ${client.version()}")
        println("analytics events = ${InstallerDevice.analytics(app)}")

        client.disconnect(connection)
        InstallerDevice.idle()
        println("after disconnect isConnected = ${client.isConnected()}")

        println("-- manifest without client id")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("com.welsavel.ignite.aidl.CLIENT_ID")
        try {
            client()
        } catch (e: ConfigurationException) {
            println("refused: ${e.message}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(IgniteExample::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
