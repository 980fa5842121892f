/*
 * Looks up the advertising id as a GaidResult: the id with its limit-ad-tracking flag, or
 * Unavailable.
 */
package app.util

import android.content.Context

/**
 * Looks up the device's advertising id.
 */
interface GaidRetriever {
    suspend fun retrieveGaid(context: Context): GaidResult
}

sealed class GaidResult {
    class Available(val gaid: String, val limitAdTracking: Boolean) : GaidResult()
    object Unavailable : GaidResult()
}
