package lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import presentation.EventPublisher

/**
 * Follows the lifecycle of the activity that holds an ad view; presenters take it on by delegation.
 */
interface LifecycleHandler {
    /** Tells the script that the holding activity reached [eventName] (e.g. onResume). */
    fun notifyLifecycleEvent(eventName: String)
}

/**
 * [LifecycleHandler] that publishes each lifecycle event to the script through [eventPublisher].
 */
class LifecycleEventAdapter(
    private val eventPublisher: EventPublisher,
    private val scope: CoroutineScope
) : LifecycleHandler {
    override fun notifyLifecycleEvent(eventName: String) {
        // The caller returns at once. The order of events launched close together depends on the
        // scope's dispatcher.
        scope.launch { eventPublisher.dispatchEventAndAwait("onLifecycleEvent", mapOf("event" to eventName)) }
    }
}
