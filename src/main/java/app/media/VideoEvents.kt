/*
 * The set of video playback notifications a measurement session accepts. Every method suspends, so
 * they are called from coroutines.
 */
package app.media

/**
 * A video ad's playback events, as open measurement takes them.
 */
interface VideoEvents {
    suspend fun notifyProgress(position: Long)
    suspend fun notifyLoaded()
    suspend fun notifyImpression()
    suspend fun notifyBufferStart()
    suspend fun notifyBufferFinish()
    suspend fun notifyVolumeChange()
    /**
     * The three quartile calls and notifyComplete are separate methods, so the caller decides when
     * each playback point is reached.
     */
    suspend fun notifyFirstQuartile()
    suspend fun notifyMidpoint()
    suspend fun notifyThirdQuartile()
    suspend fun notifyComplete()
    suspend fun notifyStart()
    suspend fun notifyPause()
    suspend fun notifyResume()
    suspend fun notifySkip()
    suspend fun notifyAdUserInteraction()
}
