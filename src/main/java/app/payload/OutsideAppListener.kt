package app.payload

/**
 * Told when the browser screen starts and when an ad leaves for, and comes back from, another app.
 */
interface OutsideAppListener {
    fun onBrowserActivityStarted()
    fun onOutsideAppPresented()
    /**
     * Called only if the browser view was still open when the ad left the app.
     */
    fun onOutsideAppClosed()
}
