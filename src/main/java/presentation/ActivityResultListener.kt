package presentation

/**
 * Told how an ad screen ended: the offer dismissed, or the required-information screen cancelled
 * or completed; and that the viewer earned the offer's reward.
 */
interface ActivityResultListener {
    /**
     * isComplete false also covers an offer that failed to parse.
     */
    suspend fun adDismissed(isComplete: Boolean)
    suspend fun notifyAdRewarded()
    suspend fun requiredInfoPresentationCancelled()
    suspend fun requiredInfoPresentationCompleted(params: String)
}
