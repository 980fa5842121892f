package presentation

/**
 * Sends one ad view's events to the core script and awaits its answers.
 */
interface EventPublisher {
    /**
     * This name addresses every event the publisher sends, so one publisher serves one placement.
     */
    fun getPlacementName(): String

    /** Publishes [eventName] with [params] to the script; returns the script's answer. */
    suspend fun dispatchEventAndAwait(eventName: String, params: Map<String, Any?>? = null): Any?

    /** Publishes [eventName] with [param] to the script on the calling thread; returns its answer. */
    fun dispatchJsEvent(eventName: String, param: Map<String, Any?>?): Any?

    /** Tells the script the view is gone for good. */
    suspend fun finalCleanup()
}
