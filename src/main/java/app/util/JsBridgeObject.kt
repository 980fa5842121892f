package app.util

/**
 * An object the SDK exposes to the core script by name.
 */
interface JsBridgeObject
