/*
 * Implements every VideoEvents method with an empty body.
 * DefaultOpenMeasurementController.createMediaEvents returns it while no session exists, so
 * callers can report playback without checking for null.
 */
package app.om

import app.media.VideoEvents

/**
 * Video events of a session that measures no video: nothing is sent.
 */
internal class NoOpVideoEvents : VideoEvents {
    /**
     * Like every method here, it returns at once without suspending or keeping any state.
     */
    override suspend fun notifyProgress(position: Long) {}
    override suspend fun notifyLoaded() {}
    override suspend fun notifyImpression() {}
    override suspend fun notifyBufferStart() {}
    override suspend fun notifyBufferFinish() {}
    override suspend fun notifyVolumeChange() {}
    override suspend fun notifyFirstQuartile() {}
    override suspend fun notifyMidpoint() {}
    override suspend fun notifyThirdQuartile() {}
    override suspend fun notifyComplete() {}
    override suspend fun notifyStart() {}
    override suspend fun notifyPause() {}
    override suspend fun notifyResume() {}
    override suspend fun notifySkip() {}
    override suspend fun notifyAdUserInteraction() {}
}
