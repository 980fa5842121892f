package presentation

/**
 * What the SDK knows of the ad on screen: the ad last presented and the last page it opened.
 */
interface PresentationState {
    /** Records [url] as the ad's current page; [external] tells whether it opens outside the SDK. */
    fun handleUrl(url: String, external: Boolean)

    /** Records that the ad [adId] is presented. */
    fun onAdPresented(adId: String)
}

class DefaultPresentationState : PresentationState {
    /**
     * Each field is volatile, so a value set on one thread is seen by readers on others; only this
     * class sets them.
     */
    @Volatile
    var presentedAdId: String? = null
        private set

    @Volatile
    var lastUrl: String? = null
        private set

    @Volatile
    var lastUrlExternal = false
        private set

    override fun handleUrl(url: String, external: Boolean) {
        lastUrl = url
        lastUrlExternal = external
    }

    override fun onAdPresented(adId: String) {
        presentedAdId = adId
    }
}
