/*
 * Answers whether the device has a connected active network, asking ConnectivityManager anew on
 * every call.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether the device is online now.
 */
interface NetworkConnectionMonitor {
    fun isConnected(): Boolean
}

object NetworkConnectionMonitorFactory {
    fun create(context: Context): NetworkConnectionMonitor = object : NetworkConnectionMonitor {
        override fun isConnected(): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null, which counts as not connected.
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
