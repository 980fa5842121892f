package presentation

/**
 * The calls the core script makes on HYPRPresentationListener about a placement's ad.
 */
interface PresentationListener {
    fun adCanceled(placementName: String)
    fun adDisplayError(placementName: String, errorMsg: String)
    fun adFinished(placementName: String)
    fun adRewarded(placementName: String, rewardText: String, rewardQuantity: Int)
    fun adStarted(placementName: String)
    /**
     * Unlike the ad calls above, these two take no placement name; their data arrives as strings.
     */
    fun showNoAd(uiComponentsString: String)
    fun showRequiredInfo(requiredInfoString: String, uiComponentsString: String)
}
