/*
 * Builds a form from the controller's required items, with one text field per item keyed by the
 * item's name, plus a submit button. Submit sends the answers and back press sends a cancellation.
 * Each runs in a main-thread coroutine that finishes the activity afterwards, and both set
 * answered first. If the activity finishes without either, onDestroy dismisses the ad as not
 * completed.
 */
package com.hyprmx.android.sdk.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.coroutines.AdDismissedCoroutine
import app.ui.coroutines.PresentationHandles
import app.ui.coroutines.RequiredInfoCancelledCoroutine
import app.ui.coroutines.RequiredInfoCompletedParamsCoroutine
import app.ui.coroutines.RequiredInfoController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Asks the user for the information the offer requires, one field per item; submitting hands the
 * answers on, going back cancels.
 */
class HyprMXRequiredInformationActivity : AppCompatActivity() {
    var controller: RequiredInfoController? = null
        private set
    /**
     * Insertion order follows the items, so the answers map keeps that order. An item name seen
     * twice maps to the last field created, though both fields are shown.
     */
    private val fields = LinkedHashMap<String, EditText>()
    /**
     * Set before the coroutine starts, so the onDestroy that follows finish sees it and does not
     * also dismiss the ad.
     */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = PresentationHandles.requiredInfoHandle?.create(this)
        if (controller == null) {
            finish()
            return
        }
        this.controller = controller
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (item in controller.requiredInformation) {
            fields[item.getName()] = EditText(this).apply { hint = item.getTitle() }.also { form.addView(it) }
        }
        form.addView(Button(this).apply {
            text = controller.uiComponents.get("submit") ?: getString(android.R.string.ok)
            setOnClickListener { submit() }
        })
        setContentView(form)
    }

    /** Hands the answers, by item name, on. */
    fun submit() {
        val controller = controller ?: return
        answered = true
        // The texts are read now, on the main thread, so the coroutine sends a snapshot of what
        // was typed at the moment of the click.
        val answers = fields.mapValues { it.value.text.toString() }
        controller.launch(Dispatchers.Main) {
            RequiredInfoCompletedParamsCoroutine(answers, controller)()
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val controller = controller ?: return super.onBackPressed()
        answered = true
        controller.launch(Dispatchers.Main) {
            RequiredInfoCancelledCoroutine(controller)()
            finish()
        }
    }

    override fun onDestroy() {
        // Closed without an answer: the ad ends without completing.
        controller?.takeIf { !answered && isFinishing }?.let { it.launch(Dispatchers.Main) { AdDismissedCoroutine(it, false)() } }
        super.onDestroy()
    }
}
