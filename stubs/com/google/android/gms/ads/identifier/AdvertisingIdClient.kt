// Stand-in for Google Play services' AdvertisingIdClient (not served from Maven Central).
// The device's advertising id comes from the system property `gms.advertisingId` (and
// `gms.limitAdTracking`); without it the device behaves as one without Play services.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val id = System.getProperty("gms.advertisingId") ?: throw GooglePlayServicesNotAvailableException(1)
        return Info(id.ifEmpty { null }, System.getProperty("gms.limitAdTracking") == "true")
    }
}
