package measurement

/**
 * Tracks an ad's video playback.
 */
interface VideoTrackingDelegate

/**
 * Carries no state and declares no members.
 */
class VideoTrackingDelegateImpl : VideoTrackingDelegate
