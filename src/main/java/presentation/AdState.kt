package presentation

/**
 * The state of the ad being presented, with the status text the script reads.
 */
sealed class AdState(val status: String) {
    /**
     * Idle is the state set whenever the presentation handles are cleared.
     */
    object Idle : AdState("idle")
}
