package core

/**
 * A set of settings that a source provides.
 */
interface Settings
