// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

import android.webkit.WebView;
import java.util.List;

/** Where a session measures: the partner and the ad's web view. */
public final class d_2 {
    public final Partner partner;
    public final WebView webView;
    public final String customReferenceData;
    public final e_2 type;

    public d_2(Partner partner, WebView webView, String omidJsScript, List<?> verificationScripts,
               String contentUrl, String customReferenceData, e_2 type) {
        this.partner = partner;
        this.webView = webView;
        this.customReferenceData = customReferenceData;
        this.type = type;
    }
}
