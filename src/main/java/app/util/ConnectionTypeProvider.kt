/*
 * Reports the device's current network kind as a short label, logs it, and returns it from
 * getConnectionType. On API 23 and above it reads the active network's capabilities. Below that it
 * uses the older NetworkInfo type checks. Any path that cannot name a transport ends in the same
 * fallback label.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.getSystemService

import com.hyprmx.android.sdk.utility.HyprMXLog

internal class ConnectionTypeProvider(private val context: Context) : ConnectionTypeSource {

    override fun getConnectionType(): String {
        val connectionType: String?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager = context.getSystemService<ConnectivityManager>()

            connectionType = connectivityManager?.let { manager ->
                val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)

                // A network counts only when it both claims internet access and has been
                // validated. Otherwise the result is null, which later becomes "Undetermined".
                if (networkCapabilities == null ||
                    !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    null
                } else {
                    // The checks run in this order, so a network that reports both Wi-Fi and VPN
                    // transports is labeled "WIFI", not "VPN".
                    when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                            val telephonyManager = context.getSystemService<TelephonyManager>()
                            // Roaming wins over the cellular subtype. When not roaming, the
                            // subtype name comes from activeNetworkInfo and may be null.
                            if (telephonyManager?.isNetworkRoaming == true) "roaming" else manager.activeNetworkInfo?.subtypeName
                        }
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> "Wifi Aware"
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "Lowpan"
                        else -> null
                    }
                }
            }
        } else {
            val connectivityManager = context.getSystemService<ConnectivityManager>()

            val networkInfo = connectivityManager?.activeNetworkInfo
            // Each flag is false when there is no active network, including when the manager
            // itself is null, so connectionType ends up null.
            val isConnected = networkInfo != null && networkInfo.isConnected
            val isWifi = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
            val isMobile = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE

            connectionType = when {
                isConnected && isWifi -> "WIFI"
                isConnected && isMobile -> {
                    val telephonyManager = context.getSystemService<TelephonyManager>()
                    if (telephonyManager?.isNetworkRoaming == true) "roaming" else networkInfo?.subtypeName
                }
                else -> null
            }
        }

        // A null from either branch is replaced by "Undetermined" before logging, so the returned
        // string is never null.
        return (connectionType ?: UNDETERMINED_CONNECTION_TYPE).also {
            HyprMXLog.d("Connection Type:$it")
        }
    }

    private companion object {
        const val UNDETERMINED_CONNECTION_TYPE = "Undetermined"
    }
}
