package app.util

/**
 * Names the device's current network connection.
 */
interface ConnectionTypeSource {
    /**
     * ConnectionInfo.connectionType returns this value unchanged.
     */
    fun getConnectionType(): String
}
