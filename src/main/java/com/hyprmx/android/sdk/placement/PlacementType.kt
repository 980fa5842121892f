/*
 * The kinds of placement, with INVALID as a value of its own.
 */
package com.hyprmx.android.sdk.placement

enum class PlacementType {
    INTERSTITIAL,
    REWARDED,
    BANNER,
    INVALID
}
