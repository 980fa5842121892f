package app.presentation

import com.hyprmx.android.sdk.placement.Placement

/**
 * Finds the placement a presentation call names.
 */
interface PresentationDelegator {
    /**
     * Always returns a Placement, and an unknown name is left to the implementation.
     */
    fun getPlacement(placementName: String): Placement
}
