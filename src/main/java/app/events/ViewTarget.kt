package app.events

/**
 * A screen that a presenter can attach to and drive.
 */
interface ViewTarget
