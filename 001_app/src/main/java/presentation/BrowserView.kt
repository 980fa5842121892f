package presentation

/**
 * The state of the ad being presented, with the status text the script reads.
 */
sealed class BrowserView(val status: String) {
    object Idle : BrowserView("idle")
}
