package eventfilter

import util.StringUtils
import kotlinx.coroutines.flow.FlowCollector

class FilterEmitter<T : Event>(private val listener: EventListener<T>, private val eventType: String?)
    : FlowCollector<T> {

    // Events without a type reach every listener; typed events only reach matching listeners.
    override suspend fun emit(value: T) {
        // A null eventType therefore receives only events that pass the isEmpty check.
        if (StringUtils.isEmpty(value.type) || value.type == eventType) {
            listener.onEvent(value)
        }
    }
}
