/*
 * Package name and screen density are read at construction and again on initialize. getParameters
 * builds a new JSONObject on each call from these fields, the fixed ids, the OS build values and
 * the connection type read at that moment.
 */
package data

import android.content.Context
import android.os.Build
import app.util.ConnectionInfo
import app.util.ConnectionInfoFactory
import org.json.JSONObject
import params.QueryParams

/**
 * The device, app and user parameters sent with every request to the core script.
 */
class PlatformData(
    context: Context,
    val distributorId: String,
    val userId: String,
    private val connectionInfo: ConnectionInfo = ConnectionInfoFactory.create(context)
) : QueryParams {
    private var bundleId: String = context.packageName
    private var screenDensity: Float = context.resources.displayMetrics.density

    /** Reads the app's values again from [context]. */
    fun initialize(context: Context) {
        bundleId = context.packageName
        screenDensity = context.resources.displayMetrics.density
    }

    /**
     * Screen density goes in as a double; for example, a density of 2.75f becomes 2.75.
     */
    override fun getParameters(): JSONObject = JSONObject()
        .put("distributor_id", distributorId)
        .put("uid", userId)
        .put("bundle_id", bundleId)
        .put("device_os_version", Build.VERSION.RELEASE)
        .put("device_model", Build.MODEL)
        .put("screen_density", screenDensity.toDouble())
        .put("connection_type", connectionInfo.connectionType())
}
