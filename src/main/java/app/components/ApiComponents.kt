/*
 * Holds the parts of a connected client and the values each part is built from. Read-only aliases
 * expose the nine parts under queue names; appListQueue and appDetailsQueue both resolve to
 * providerRequest. The nested Builder collects connection values and derives one Config per part.
 */
package app.components

import android.content.Context
import app.delete.DeleteRequest
import app.feature.ClientFeature
import app.feature.Installable
import app.install.Installer
import app.log.LogRequest
import app.provider.ProviderRequest
import app.read.ReadRequest
import app.reauth.ReAuthCommand
import app.request.RequestAdapter
import app.session.InstallSettings
import app.write.WriteRequest
import ignite.IgniteServiceApi

/**
 * The parts of a connected client, as the factory built them for the service's version.
 */
class ApiComponents(
    val requestAdapter: RequestAdapter,
    val installSettings: InstallSettings,
    val readRequest: ReadRequest,
    val writeRequest: WriteRequest,
    val logRequest: LogRequest,
    val deleteRequest: DeleteRequest,
    val reAuthCommand: ReAuthCommand,
    val installer: Installer,
    val providerRequest: ProviderRequest,
) {
    val logger get() = requestAdapter
    val connectionManager get() = installSettings
    val taskInfoQueue get() = readRequest
    val inventoryQueue get() = logRequest
    val taskQueue get() = deleteRequest
    val appListQueue get() = providerRequest
    val appDetailsQueue get() = providerRequest
    val installationQueue get() = installer
    val actionQueue get() = writeRequest

    /**
     * What one part is built with: the client's and the service's version of it, and the
     * connection's values.
     */
    class Config(
        val clientVersion: Int,
        val serviceVersion: Int,
        val api: IgniteServiceApi,
        val context: Context,
        val connectCallback: InstallSettings.ConnectCallback,
        val version: String?,
        val clientSecret: String,
    )

    class Builder {
        var clientFeatures: List<ClientFeature>? = null
        /**
         * The lateinit fields must be set before any config getter is read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var clientApi: IgniteServiceApi
        lateinit var clientAppContext: Context
        lateinit var clientConnectCallback: InstallSettings.ConnectCallback
        var clientToken: String? = null
        lateinit var clientSecret: String

        /**
         * The service version is the highest feature version code. Features with codes 1, 3 and 2
         * give 3; a null or empty list gives 1, because maxOfOrNull returns null for an empty
         * list.
         */
        private fun config(serviceVersion: Int = clientFeatures?.maxOfOrNull { it.versionCode } ?: 1) =
            Config(CLIENT_VERSION, serviceVersion, clientApi, clientAppContext, clientConnectCallback, clientToken, clientSecret)

        val requestAdapterConfig get() = config()
        val installSettingsConfig get() = config()
        val readRequestConfig get() = config()
        val writeRequestConfig get() = config()
        val logRequestConfig get() = config()
        val deleteRequestConfig get() = config()
        val reAuthCommandConfig get() = config()
        /**
         * The installer uses the first Installable feature's version, not the highest one. With
         * codes 3 for another feature and 2 for an Installable feature it gets 2, and with no
         * Installable feature it gets 1.
         */
        val installerConfig get() = config(clientFeatures?.firstOrNull { it is Installable }?.versionCode ?: 1)
        val providerRequestConfig get() = config()
    }

    companion object {
        /** The feature level of this client. */
        const val CLIENT_VERSION = 2
    }
}
