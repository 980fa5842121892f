package com.hyprmx.android.sdk.core

/**
 * Errors reported to a placement's listener.
 */
enum class HyprMXErrors {
    /**
     * These are the values passed to PlacementListener.onAdDisplayError.
     */
    NO_FILL,
    DISPLAY_ERROR,
    PLACEMENT_DOES_NOT_EXIST,
    AD_FAILED_TO_RENDER
}
