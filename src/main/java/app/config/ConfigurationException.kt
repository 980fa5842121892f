package app.config

/**
 * Thrown when the host app's configuration (its manifest meta-data) lacks what the client needs.
 */
class ConfigurationException(message: String) : RuntimeException(message)
