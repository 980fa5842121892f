package analytics

/**
 * The progress states of an ad screen, as the view controllers report them to the ad progress
 * tracking.
 */
enum class AdProgressStep {
    /**
     * state() sends the constant's name as it stands, so renaming it changes the state reported to
     * JS.
     */
    c;

    /** The progress state under this constant's name. */
    fun state(): AdProgressState = AdProgressState(name)
}
