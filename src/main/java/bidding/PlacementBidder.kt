package bidding

/**
 * Loads a placement's ad from a bid response the app got elsewhere.
 */
interface PlacementBidder {
    fun loadAdWithBid(placementName: String, bidResponse: String): Boolean
}
