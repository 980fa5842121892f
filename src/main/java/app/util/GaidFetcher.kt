/*
 * Fetches the advertising ID and its limit-ad-tracking flag on the IO dispatcher and wraps them in
 * a GaidResult. Any Throwable from the lookup is logged and turned into Unavailable instead of
 * being thrown.
 */
package app.util

import android.content.Context

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.hyprmx.android.R
import com.hyprmx.android.sdk.utility.HyprMXLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GaidFetcher : GaidRetriever {

    override suspend fun retrieveGaid(context: Context): GaidResult = withContext(Dispatchers.IO) {
        var advertisingInfo: AdvertisingIdClient.Info? = null
        // This default message is logged only from the NoClassDefFoundError branch, when the Play
        // Services classes are absent.
        var errorMessage = "Google Play Services not linked."

        try {
            advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Google Play Services is not available entirely.
            errorMessage = "Google Play Services not available on device."
            HyprMXLog.d(errorMessage)
        } catch (e: NoClassDefFoundError) {
            HyprMXLog.d(errorMessage)
        } catch (e: Throwable) {
            errorMessage = "There was a problem retrieving GAID: $e "
            HyprMXLog.d(errorMessage)
        }

        if (advertisingInfo != null) {
            // A null ID is replaced by a string resource, so Available carries a non-null ID.
            val gaid = advertisingInfo.id ?: context.getString(R.string.hyprmx_gaid_fallback)
            val limitAdTracking = advertisingInfo.isLimitAdTrackingEnabled
            GaidResult.Available(gaid, limitAdTracking)
        } else {
            GaidResult.Unavailable
        }
    }
}
