/*
 * Launches a coroutine in the supplied scope that collects the shared flow through a
 * FilterEmitter, which forwards matching events to the listener; stopCollecting cancels that
 * coroutine.
 */
package eventfilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class FilterEventCollector<T : Event>(private val flow: SharedFlow<T>, private val scope: CoroutineScope)
    : EventCollector<T>, CoroutineScope by scope {

    private var job: Job? = null

    override fun startCollecting(eventListener: EventListener<T>, eventType: String?) {
        this.job = launch {
            flow.collect(FilterEmitter(eventListener, eventType))
        }
    }

    override fun stopCollecting() {
        // Clearing job afterwards makes a repeat stop, or a stop before any start, do nothing.
        job?.cancel()
        job = null
    }
}
