package eventfilter

/**
 * An event for one ad or placement; [type] names it, and an empty type is meant for everyone.
 */
abstract class Event(val type: String)

/**
 * Receives the events a collector lets through.
 */
fun interface EventListener<T : Event> {
    fun onEvent(event: T)
}

/**
 * Hands the events of one type (all types when null) to a listener until stopped.
 */
interface EventCollector<T : Event> {
    /**
     * eventType picks the type to receive. Events with an empty type still reach every listener.
     */
    fun startCollecting(eventListener: EventListener<T>, eventType: String?)
    fun stopCollecting()
}
