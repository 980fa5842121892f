package app.events

import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.core.HyprMXErrors

/**
 * The banner view as its presenter drives it.
 */
interface BannerView {
    fun loadAdSuccess()
    fun loadAdFailure(error: HyprMXErrors)
    fun onAdClicked()
    fun showHyprMXBrowser(placementName: String, baseAdId: String)
    fun showPlatformBrowser(url: String)
    fun openOutsideApplication(url: String)
    fun createCalendarEvent(data: String)
    /**
     * The only suspending call. The presenter runs it in a coroutine and reads view only when that
     * coroutine starts.
     */
    suspend fun savePhoto(url: String)
    fun hyprMXBrowserClosed()
    fun reloadWebView()
    fun removePresenter()
}

/**
 * What the banner view tells its presenter.
 */
interface BannerListener {
    suspend fun finalCleanup()
    fun cleanup()
    /**
     * Drops the presenter's view only. The presenter keeps collecting events until cleanup.
     */
    fun unbind(eventBinding: EventBinding?)
    fun onContainerSizeChanged(width: Float, height: Float)
    fun visibilityChanged(visibility: Int)
    fun onParentViewChanged(added: Boolean)
    fun loadAd(definedSize: HyprMXBannerSize, width: Float, height: Float)
}

/**
 * The tie between a view and its presenter, handed over when the view lets go.
 */
class EventBinding(val placementName: String)
