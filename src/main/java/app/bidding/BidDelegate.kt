package app.bidding

import bidding.PlacementBidder

/**
 * Bidding calls the controller hands on: the session token for bid requests and loading a
 * placement with a bid response.
 */
interface BidDelegate : PlacementBidder {
    /**
     * May be null; callers must handle a missing token.
     */
    val sessionToken: String?
}
