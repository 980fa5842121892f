/*
 * Shows one text view with the controller's "title" text, or empty text when there is none, and
 * ends the ad on back press. The controller is created from a shared handle in onCreate. With no
 * handle or controller the activity finishes at once, and back press then falls back to the
 * default behaviour.
 */
package com.hyprmx.android.sdk.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.NoOffersController
import app.ui.coroutines.PresentationHandles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tells the user there is no offer now; closing it ends the ad.
 */
class HyprMXNoOffersActivity : AppCompatActivity() {
    var controller: NoOffersController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = PresentationHandles.noOffersHandle?.create(this)
        if (controller == null) {
            finish()
            return
        }
        this.controller = controller
        setContentView(TextView(this).apply { text = controller.uiComponents.get("title") ?: "" })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val controller = controller ?: return super.onBackPressed()
        // The controller's close runs first on the main thread, and the activity finishes only
        // after it returns.
        controller.launch(Dispatchers.Main) {
            controller.onClose()
            finish()
        }
    }
}
