package presentation

/**
 * Holds the state of the ad being presented; the script reads it as the presentation status.
 */
interface AdStateTracker {
    fun setAdState(adState: AdState)
    /**
     * Returns the status text of the state last set.
     */
    fun getPresentationStatus(): String
}
