package app.error

import com.welsavel.ignite.cl.aidl.client.models.error.Error

/**
 * Hears errors that end the connection, such as a failed authentication.
 */
interface ErrorListener {
  fun notifyError(error: Error)
}
