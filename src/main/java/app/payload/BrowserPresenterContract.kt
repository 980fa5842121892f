/*
 * The calls the browser screen makes on its presenter: attaching the view and context, lifecycle
 * signals, and button presses.
 */
package app.payload

import android.content.Context
import app.events.ViewTarget

/**
 * What the browser screen tells its presenter.
 */
interface BrowserPresenterContract {
    fun cleanup()
    /**
     * view and context are nullable, so the screen can pass null to detach.
     */
    fun attachView(view: ViewTarget?)
    fun setContext(context: Context?)
    /**
     * The listener is nullable, so passing null removes the current one.
     */
    fun setOutsideAppListener(outsideAppListener: OutsideAppListener?)
    fun getCurrentUrl(): String?
    fun resetToolbar()
    fun onBrowserReady()
    fun onBackPressed()
    fun onCloseClicked()
    fun onNavigateBackClicked()
    fun onNavigateForwardClicked()
    fun onShareSheetClicked()
}
