/*
 * Writes to the platform log under the "HyprMX" tag and keeps the latest messages, each prefixed
 * with its level, which getLoggedMessages copies out as a JSON array. Debug messages reach the
 * platform log only when setup found the app debuggable; this is true before setup runs. Messages
 * at every level are kept.
 */
package com.hyprmx.android.sdk.utility

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import org.json.JSONArray

/**
 * The SDK's log. Keeps the latest messages so error captures can carry them.
 */
object HyprMXLog {
    private const val TAG = "HyprMX"
    private const val MAX_MESSAGES = 50
    private val messages = ArrayDeque<String>()
    private var debuggable = true

    fun setup(context: Context) {
        debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(message: String) {
        if (debuggable) Log.d(TAG, message)
        keep("D", message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
        keep("I", message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
        keep("W", message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
        keep("E", message)
    }

    fun getLoggedMessages(): JSONArray = synchronized(messages) { JSONArray(messages.toList()) }

    fun e(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
        keep("E", "$message: $throwable")
    }

    private fun keep(level: String, message: String) = synchronized(messages) {
        // At 50 entries the oldest is dropped first, so the 51st message evicts the first one. All
        // access holds the deque's lock, so concurrent writers and readers see it whole.
        if (messages.size == MAX_MESSAGES) messages.removeFirst()
        messages.addLast("$level: $message")
    }
}
