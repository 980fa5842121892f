package placement

/**
 * Delegate of a placement the SDK does not know: nothing loads or shows.
 */
class NoOpPlacementDelegate : PlacementImpl.PlacementDelegate {
    override fun loadAd(placementName: String) {}
    /**
     * Always false, so an unknown placement never reports an ad.
     */
    override fun isAdAvailable(placementName: String): Boolean = false
    override fun showAd(placementName: String) {}
    override fun loadAdWithBid(placementName: String, bidResponse: String): Boolean = false
}
