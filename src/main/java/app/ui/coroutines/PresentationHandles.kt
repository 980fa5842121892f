package app.ui.coroutines

/**
 * The presenters of the ad screens about to open; each screen's activity takes its own when it is
 * created.
 */
object PresentationHandles {
    /**
     * Each field holds one presenter at a time; setting it again replaces the earlier one.
     */
    var offerHandle: ViewControllerFactory? = null
    var requiredInfoHandle: RequiredInfoControllerProvider? = null
    var noOffersHandle: NoOffersControllerProvider? = null
}
