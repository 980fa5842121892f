/*
 * Declares what a presenter does to the browser screen: closing it, hiding its loading state,
 * toggling navigation controls, setting its title, and handing off calendar, permission and
 * sharing requests.
 */
package app.api

import app.events.ViewTarget

/**
 * The SDK's browser screen as its presenter drives it.
 */
interface BrowserView : ViewTarget {
    fun close()
    fun hideLoading()
    fun createCalendarEvent(data: String)
    fun requestPermissions(permissions: Array<String>, requestCode: Int)
    fun setBackEnabled(enabled: Boolean)
    fun setForwardEnabled(enabled: Boolean)
    fun setRefreshEnabled(enabled: Boolean)
    fun setTitleText(title: String)
    fun openShareSheet(url: String)
}
