/*
 * Shows an alert with one OK button. It uses an ad-display error message when a network is
 * connected and a no-internet message otherwise. The dialog is stored in a field so isShowing and
 * dismissDialog can act on it later.
 */
package app.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.hyprmx.android.R

class NoConnectionDialog : NoConnectionDialogPresenter {

    var dialog: AlertDialog? = null

    override fun showNoConnectionDialog(activity: Activity, onClickAction: () -> Unit) {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected == true
        val message: String = if (isConnected) {
            activity.getString(R.string.hyprmx_ad_display_error)
        } else {
            activity.getString(R.string.hyprmx_no_internet_error_message)
        }

        // The dialog is dismissed before onClickAction runs, so the action always sees it closed.
        val listener = DialogInterface.OnClickListener { dialogInterface, _ ->
            dialog?.let {
                if (it.isShowing) {
                    dialogInterface.dismiss()
                }
            }
            dialogInterface.dismiss()
            onClickAction()
        }
        val dialogClickListenerWrapper = DialogClickListenerWrapper(listener)

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setNegativeButton(activity.getString(android.R.string.ok), dialogClickListenerWrapper)
            .setCancelable(false)

        // Together with setCancelable(false), this leaves the OK button as the only way to close
        // the dialog.
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        // A finishing activity gets no dialog shown. The dialog is still stored, so isShowing
        // reports false.
        if (!activity.isFinishing) {
            dialog.show()
        }

        dialogClickListenerWrapper.attachTo(dialog)
        this.dialog = dialog
    }

    override fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    override fun dismissDialog() {
        dialog?.dismiss()
    }
}
