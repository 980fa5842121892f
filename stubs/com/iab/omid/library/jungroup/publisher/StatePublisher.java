// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.publisher;

import android.webkit.WebView;
import java.lang.ref.WeakReference;

/** Publishes a session's state to the ad's web view. */
public final class StatePublisher {
    private final WeakReference<WebView> webView;
    /** When the ad view was last registered. */
    public long e;
    public com.iab.omid.library.jungroup.publisher.a.a d = com.iab.omid.library.jungroup.publisher.a.a.a;

    public StatePublisher(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }

    public WebView c() {
        return webView.get();
    }

    /** Lets go of the web view. */
    public void b() {
        webView.clear();
    }
}
