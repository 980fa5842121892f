package app.updates

/**
 * The core script's answer to initialization.
 */
sealed class UpgradeResponse {
    /** Initialized: the placements (a JSON array). */
    class Success(val placements: String) : UpgradeResponse()

    /** Go to a new core script, [js], of [version]. */
    class Upgrade(val js: String, val version: Long) : UpgradeResponse()

    /** Go back to the core script before the last update. */
    object Rollback : UpgradeResponse()

    /**
     * The error is the core script's message as plain text, not a structured reason.
     */
    class Failure(val error: String) : UpgradeResponse()
}
