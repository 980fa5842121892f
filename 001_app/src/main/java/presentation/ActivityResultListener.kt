package presentation

/**
 * Told how an ad screen ended: the offer dismissed, or the required-information screen cancelled
 * or completed.
 */
interface ActivityResultListener {
    suspend fun adDismissed(isComplete: Boolean)
    suspend fun requiredInfoPresentationCancelled()
    suspend fun requiredInfoPresentationCompleted(params: String)
}
