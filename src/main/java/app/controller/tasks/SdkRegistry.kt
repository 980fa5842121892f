package app.controller.tasks

/**
 * The one SDK of the process: it owns the [HyprMXDelegate] the app calls, and through it the
 * running controller and the mediation details.
 */
object SdkRegistry {
    val instance: SdkRegistry
        get() = this

    /**
     * Created on first use and then shared, so controller and mediationDetails always read through
     * the same delegate.
     */
    val delegate: HyprMXDelegate by lazy { HyprMXDelegate() }

    val controller: HyprMXController?
        get() = delegate.controller

    val mediationDetails: HyprMXMediation
        get() = delegate.hyprMXMediation
}

typealias Sdk = SdkRegistry
