package com.hyprmx.android.sdk.placement

/**
 * An ad placement as the app sees it.
 */
interface Placement {
    val type: PlacementType
    val name: String
    fun isAdAvailable(): Boolean
    fun loadAd()
    fun loadAdWithBidResponse(bidResponse: String): Boolean
    /**
     * Returns a Placement so the calls can be chained.
     */
    fun setPlacementListener(listener: PlacementListener): Placement
    fun showAd()
}
