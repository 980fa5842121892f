package placement

import com.hyprmx.android.sdk.placement.Placement

/**
 * The placement controller: the known placements, and the calls the core script makes back
 * through HYPRPlacementListener.
 */
interface PlacementController {
    val placements: Set<Placement>
    suspend fun updatePlacements(placementsJsonString: String, placementDelegator: PlacementImpl.PlacementDelegate)
    fun getPlacement(placementName: String): Placement
    fun loadAd(placementName: String)
    fun isAdAvailable(placementName: String): Boolean
    fun onAdCleared(placementName: String)
    fun onAdExpired(placementName: String)
    fun onLoadAdFailure(placementName: String, error: String)
    fun onLoadAdSuccess(placementName: String, isAvailable: Boolean)
}
