package presentation

import placement.PlacementImpl

/**
 * The SDK side's calls into presentation: show a placement's ad;
 * and, as [ActivityResultListener], how the ad screens ended.
 */
interface PresentationCallbacks : ActivityResultListener {
    /**
     * Implemented by asking script to show the named placement's ad.
     */
    suspend fun showFullscreenAd(placement: PlacementImpl)
}
