package analytics

/**
 * The ways an ad screen closes, as the view controllers report them to the ad progress tracking.
 */
enum class AdClosedAction {
    /**
     * event() sends the constant's name as it stands, so renaming a constant changes the action
     * reported to JS.
     */
    d, g, k, l;

    /** The closed action under this constant's name. */
    fun event(): AdClosedEvent = AdClosedEvent(name)
}
