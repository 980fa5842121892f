package app.util

import android.app.Activity

/**
 * Shows the dialog telling the user that the ad cannot be displayed.
 */
interface NoConnectionDialogPresenter {
    /**
     * An Activity is required because a dialog has to be attached to an activity window.
     */
    fun showNoConnectionDialog(activity: Activity, onClickAction: () -> Unit)
    fun isShowing(): Boolean
    fun dismissDialog()
}
