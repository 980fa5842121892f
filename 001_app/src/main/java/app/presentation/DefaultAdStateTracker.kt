package app.presentation

import presentation.AdStateTracker
import presentation.BrowserView

/**
 * Keeps the last state set; it starts [BrowserView.Idle].
 */
class DefaultAdStateTracker : AdStateTracker {
    @Volatile
    private var adState: BrowserView = BrowserView.Idle

    override fun setAdState(adState: BrowserView) {
        this.adState = adState
    }

    override fun getPresentationStatus(): String = adState.status
}
