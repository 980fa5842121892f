// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
// Activation registers the device-volume observer; sessions' events go to the ad's web view.
package com.iab.omid.library.jungroup;

import android.content.Context;

public final class Omid {
    private static boolean active;

    public static void activate(Context context) {
        com.iab.omid.library.jungroup.d.c.a(context, "Application Context cannot be null");
        if (!active) {
            com.iab.omid.library.jungroup.b.g_2.a().a(context.getApplicationContext());
            active = true;
        }
    }

    public static boolean isActive() {
        return active;
    }
}
