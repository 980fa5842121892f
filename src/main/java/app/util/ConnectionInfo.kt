/*
 * The factory wraps a ConnectionTypeProvider for the given context, so each connectionType call
 * asks that provider again.
 */
package app.util

import android.content.Context

/**
 * The device's current connection type ("wifi", "cellular", "none", ...).
 */
interface ConnectionInfo {
    fun connectionType(): String
}

object ConnectionInfoFactory {
    fun create(context: Context): ConnectionInfo {
        val source: ConnectionTypeSource = ConnectionTypeProvider(context)
        return object : ConnectionInfo {
            override fun connectionType(): String = source.getConnectionType()
        }
    }
}
