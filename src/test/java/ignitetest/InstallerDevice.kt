package ignitetest

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Puts a service binder on the Robolectric device as the installer service; reads the client's broadcasts. */
object InstallerDevice {
    const val ACTION = "com.welsavel.ignite.cl.IgniteRemoteService"

    /**
     * Registers the component with an intent filter for ACTION so intent resolution finds it, and
     * maps bindService for that class to the given binder.
     */
    fun install(app: Application, binder: IBinder, pkg: String = "com.welsavel.ignite.service") {
        val component = ComponentName(pkg, ACTION)
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(ACTION))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setClassName(pkg, ACTION), component, binder)
    }

    /**
     * Runs every task queued on the main looper, including callbacks posted by the service.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Types of the analytics events broadcast so far to the installer service's package. */
    fun analytics(app: Application): List<Int> = shadowOf(app).broadcastIntents
        .filter { it.action == "com.welsavel.ignite.service.action.CLIENT_DATA" && it.`package` == "com.welsavel.ignite.service" }
        .map { JSONObject(it.getStringExtra("com.dt.ignite.service.extras.ANALYTICS_EVENT")!!).getInt("type") }
}
