/*
 * Hosts an offer's view controller, which the shared offer presenter builds in onCreate with this
 * activity as its listener, so the controller can finish it through finishActivity. Activity
 * results and back presses are passed on as coroutines launched in the controller's scope. With no
 * presenter the activity finishes, the controller stays null, and back press falls back to the
 * default.
 */
package com.hyprmx.android.sdk.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.ActivityResultCoroutine
import app.ui.coroutines.CloseAdCoroutine
import app.ui.coroutines.PresentationHandles
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shows an offer with the view controller its presenter builds for the offer's type.
 */
class HyprMXOfferViewerActivity : AppCompatActivity(), HyprMXBaseViewController.ViewControllerListener {
    var controller: HyprMXBaseViewController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = PresentationHandles.offerHandle
        if (presenter == null) {
            finish()
            return
        }
        controller = presenter.createViewController(this, savedInstanceState, this).also { it.onCreate() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller?.let { it.launch { ActivityResultCoroutine(it, requestCode, resultCode, data)() } }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        controller?.let { it.launch { CloseAdCoroutine(it)() } } ?: super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancelling the controller's scope before super cancels any result or close coroutine
        // still running in it.
        controller?.cancel()
        super.onDestroy()
    }

    override fun finishActivity() = finish()
}
