package app.presentation

import presentation.AdStateTracker
import presentation.AdState

/**
 * Keeps the last state set; it starts [AdState.Idle].
 */
class DefaultAdStateTracker : AdStateTracker {
    /**
     * Volatile, so a state set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var adState: AdState = AdState.Idle

    override fun setAdState(adState: AdState) {
        this.adState = adState
    }

    override fun getPresentationStatus(): String = adState.status
}
