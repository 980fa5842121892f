package trampoline

import app.offers.Trampoline

/**
 * What the script reports about an offer's trampoline (the links that leave the ad for another
 * app), handed to the open offer's view controller through a shared flow.
 */
sealed class TrampolineItem {
    /**
     * Exactly two outcomes, so a when over TrampolineItem needs only these two branches.
     */
    class TrampolineError(val error: String) : TrampolineItem()

    class TrampolineReceived(
        val trampoline: Trampoline,
        val completionUrl: String,
        val sdkConfig: String,
        val impressions: String
    ) : TrampolineItem()
}
