package app.api

import caller.CallerContext
import com.welsavel.ignite.cl.aidl.client.callbacks.IConnectionCallback

/**
 * Binds and unbinds the installer service for the callers' connection callbacks.
 */
interface ServiceBinder : CallerContext {
  fun connect(callback: IConnectionCallback)

  /**
   * Unlike connect, a null callback is accepted here.
   */
  fun disconnect(callback: IConnectionCallback?)
}
