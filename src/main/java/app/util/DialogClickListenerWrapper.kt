package app.util

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewTreeObserver

/**
 * Passes clicks on to [delegate] and drops it once the dialog's window is detached, so the dialog
 * does not keep the listener (and what it holds) alive.
 */
class DialogClickListenerWrapper(private var delegate: DialogInterface.OnClickListener?) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Once the window has detached, delegate is null and clicks are ignored.
        delegate?.onClick(dialog, which)
    }

    fun attachTo(dialog: Dialog) {
        // If the dialog has no window or decor view yet, no listener is added, and delegate is
        // kept for as long as the wrapper lives.
        dialog.window?.decorView?.viewTreeObserver?.addOnWindowAttachListener(
            object : ViewTreeObserver.OnWindowAttachListener {
                override fun onWindowAttached() {}
                override fun onWindowDetached() {
                    delegate = null
                }
            }
        )
    }
}
