package analytics

/**
 * Reports an ad's progress (start, state changes, close) to the core script.
 */
interface AdProgressTracking {
    /**
     * The viewing id given here is the one later state and close calls are sent with.
     */
    suspend fun startAdProgressTracking(viewingId: String)
    suspend fun updateAdProgressState(state: AdProgressState)
    suspend fun updateAdClosedAction(event: AdClosedEvent)
}

class AdProgressState(val stateName: String)

class AdClosedEvent(val actionName: String)
