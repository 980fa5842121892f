package com.welsavel.ignite.cl.aidl

import android.content.Context
import ignite.IgniteServiceClient

/**
 * Entry point of the client library: [init] once with the app's client secret, then use
 * [instance] to connect and send requests.
 */
object IgniteServiceSdk {
  /**
   * Volatile so instance(), which does not lock, sees a client that init set on another thread.
   */
  @Volatile
  private var client: IIgniteService? = null

  /**
   * Creates the client on first call; later calls keep it. Throws ConfigurationException when
   * the manifest carries no client id.
   */
  @Synchronized
  fun init(context: Context, clientSecret: String) {
    // Later calls keep the first client, even when they pass a different secret or context.
    if (client == null) {
      // Holds the application context, so the long-lived client keeps no Activity alive.
      client = IgniteServiceClient(app.api.IgniteServiceClient(context.applicationContext, clientSecret))
    }
  }

  fun instance(): IIgniteService =
    client ?: throw IllegalStateException("IgniteServiceSdk.init() was not called")
}
