package lifecycle

/**
 * Follows the lifecycle of the activity that holds an ad view; presenters take it on by delegation.
 */
interface LifecycleHandler
