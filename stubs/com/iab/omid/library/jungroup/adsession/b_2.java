// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

/** An ad session. */
public abstract class b_2 {
    public static b_2 a(c configuration, d_2 context) {
        if (!com.iab.omid.library.jungroup.Omid.isActive()) throw new IllegalStateException("Method called before OM SDK activation");
        com.iab.omid.library.jungroup.d.c.a(configuration, "AdSessionConfiguration is null");
        com.iab.omid.library.jungroup.d.c.a(context, "AdSessionContext is null");
        return new l(configuration, context);
    }

    /** Starts the session. */
    public abstract void a();

    /** Registers a view over the ad that is not counted as hiding it. */
    public abstract void a(View view, g_2 purpose, String reason);
}
