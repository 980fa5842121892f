package analytics

/**
 * Reports an ad's progress (start, state changes, close) to the core script.
 */
interface AdProgressTracking {
    suspend fun startAdProgressTracking2(viewingId: String)
    suspend fun updateAdProgressState2(state: AdProgressState)
    suspend fun updateAdClosedAction2(event: AdClosedEvent)
}

class AdProgressState(val stateName: String)

class AdClosedEvent(val actionName: String)
