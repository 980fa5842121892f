package com.welsavel.ignite.cl.aidl.client.callbacks

/**
 * Hears whether the connection to the installer service came up or went down.
 */
interface IConnectionCallback {
  fun onConnected()

  /**
   * A null error carries no reason for the disconnect.
   */
  fun onDisconnected(error: String? = null)
}
