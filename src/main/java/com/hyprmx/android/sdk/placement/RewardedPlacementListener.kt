package com.hyprmx.android.sdk.placement

/**
 * A [PlacementListener] also told when a rewarded ad grants its reward.
 */
interface RewardedPlacementListener : PlacementListener {
    /**
     * A rewarded listener still gets every PlacementListener callback as well.
     */
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
}
