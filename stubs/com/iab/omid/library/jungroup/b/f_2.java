// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.b;

import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/** Sends session events to the measurement script in the ad's web view. */
public final class f_2 {
    public static final f_2 a = new f_2();
    /** Events sent, as "event data", latest last. */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    public void a(WebView webView, String event) {
        a(webView, event, null);
    }

    public void a(WebView webView, String event, JSONObject data) {
        if (webView == null) return;
        sent.add(event + (data == null ? "" : " " + data));
        webView.evaluateJavascript("omidBridge.publishEvent('" + event + "', " + (data == null ? "null" : data.toString()) + ")", null);
    }
}
