package app.updates

/**
 * What the initialization controller hands its answers to (the SDK's controller).
 */
interface InitializationHandler
