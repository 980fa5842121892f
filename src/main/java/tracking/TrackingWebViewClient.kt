package tracking

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client of the off-screen WebView that calls a tracking URL: redirects stay inside the WebView
 * and each page load is logged.
 */
class TrackingWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Start and finish both log the full URL, query included, so a redirect chain shows as a
        // sequence.
        Log.d(TAG, "Tracking URL loading: $url")
    }

    override fun onPageFinished(view: WebView, url: String) {
        Log.d(TAG, "Tracking URL loaded: $url")
    }

    private companion object {
        const val TAG = "[TrackingWebViewClient]"
    }
}
