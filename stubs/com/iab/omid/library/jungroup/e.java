// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup;

import android.view.View;
import java.lang.ref.WeakReference;

/** Holds a session's ad view without keeping it alive. */
public final class e extends WeakReference<View> {
    private e(View view) {
        super(view);
    }

    public static e a(View view) {
        return new e(view);
    }
}
