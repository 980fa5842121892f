/*
 * Builds the toolbar and web view in code, then hands this activity to the presenter as its view
 * and context. The presenter drives the screen through the BrowserView calls, each moved to the UI
 * thread. The activity forwards clicks, lifecycle events, back presses and permission results to
 * the presenter, and detaches itself on destroy.
 */
package com.hyprmx.android.sdk.overlay

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.api.BrowserView
import app.payload.BrowserPresenter
import app.payload.BrowserPresenterFactory
import com.hyprmx.android.sdk.utility.HyprMXLog
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's browser screen: a toolbar (back, forward, refresh, share, close, title) over a web view
 * showing the page the script opened. It attaches itself to the browser presenter of the ad named
 * by the "baseAdId" extra and finishes when there is none.
 */
class HyprMXBrowserActivity : Activity(), BrowserView {
    /**
     * Null only when the lookup failed, so the activity has already finished and the lifecycle
     * overrides skip their presenter calls.
     */
    private var presenter: BrowserPresenter? = null
    /**
     * Set in onCreate before attachView, so every BrowserView call the presenter makes after
     * attaching finds these views.
     */
    private lateinit var webView: WebView
    private lateinit var loading: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var backButton: Button
    private lateinit var forwardButton: Button
    private lateinit var refreshButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = intent.getStringExtra("baseAdId")?.let { BrowserPresenterFactory.presenterFor(it) }
        if (presenter == null) {
            HyprMXLog.e("No browser presenter for this ad")
            finish()
            return
        }
        this.presenter = presenter

        backButton = toolbarButton("<") { presenter.onNavigateBackClicked() }
        forwardButton = toolbarButton(">") { presenter.onNavigateForwardClicked() }
        // Refresh reloads the web view directly, while back and forward go through the presenter.
        refreshButton = toolbarButton("\u21bb") { webView.reload() }
        val shareButton = toolbarButton("Share") { presenter.onShareSheetClicked() }
        val closeButton = toolbarButton("X") { presenter.onCloseClicked() }
        titleView = TextView(this)
        val toolbar = LinearLayout(this).apply {
            listOf(backButton, forwardButton, refreshButton, titleView, shareButton, closeButton).forEach { addView(it) }
        }
        loading = ProgressBar(this)
        webView = WebView(this).apply {
            webViewClient = object : WebViewClient() {
                // Fires for every finished load, reloads included, so onBrowserReady may be called
                // more than once.
                override fun onPageFinished(view: WebView?, url: String?) {
                    presenter.onBrowserReady()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(loading)
            addView(webView)
        })

        // Order matters here. The views are built first, then attachView and setContext run, then
        // resetToolbar lets the presenter set buttons and title. Only then is the current URL
        // loaded, so page callbacks find the presenter attached. With no current URL the web view
        // stays blank.
        presenter.attachView(this)
        presenter.setContext(this)
        presenter.resetToolbar()
        presenter.getCurrentUrl()?.let { webView.loadUrl(it) }
    }

    private fun toolbarButton(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            setOnClickListener { onClick() }
        }

    override fun onResume() {
        super.onResume()
        presenter?.notifyLifecycleEvent("onResume")
    }

    override fun onPause() {
        presenter?.notifyLifecycleEvent("onPause")
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so the default back handling never closes the activity; closing is
        // left to the presenter, for example through close().
        presenter?.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Counts as granted only when at least one result came back and every one is
        // PERMISSION_GRANTED. An empty array, as after an interrupted request, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        presenter?.onPermissionResponse(granted, requestCode)
    }

    override fun onDestroy() {
        presenter?.let {
            it.attachView(null)
            it.setContext(null)
            // A closed browser is done with its presenter; one only rotating keeps it.
            if (isFinishing) BrowserPresenterFactory.remove(intent.getStringExtra("baseAdId") ?: "")
        }
        super.onDestroy()
    }

    // The presenter calls the view from its own scope; view work is moved to the main thread.
    override fun close() = runOnUiThread {
        finish()
    }

    override fun hideLoading() = runOnUiThread {
        loading.visibility = View.GONE
    }

    /** [data] is the script's calendar entry as JSON: summary, description and location. */
    override fun createCalendarEvent(data: String) = runOnUiThread {
        try {
            // For example, {"summary":"Sale","location":"Store"} gives a title and a location, and
            // the missing description is filled by optString's default.
            val event = JSONObject(data)
            startActivity(
                Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.optString("summary"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.optString("description"))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"))
            )
        } catch (e: JSONException) {
            HyprMXLog.e("Calendar event is not valid JSON: $data")
        } catch (e: android.content.ActivityNotFoundException) {
            HyprMXLog.e("No calendar app to add the event")
        }
    }

    override fun setBackEnabled(enabled: Boolean) = runOnUiThread {
        backButton.isEnabled = enabled
    }

    override fun setForwardEnabled(enabled: Boolean) = runOnUiThread {
        forwardButton.isEnabled = enabled
    }

    override fun setRefreshEnabled(enabled: Boolean) = runOnUiThread {
        refreshButton.isEnabled = enabled
    }

    override fun setTitleText(title: String) = runOnUiThread {
        titleView.text = title
    }

    override fun openShareSheet(url: String) = runOnUiThread {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // A null chooser title leaves the system's default title.
        startActivity(Intent.createChooser(send, null))
    }
}
