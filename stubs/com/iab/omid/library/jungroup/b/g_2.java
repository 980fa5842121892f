// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.b;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Follows the device volume for the sessions. */
public final class g_2 {
    /** The observer of the system volume setting. */
    public static final class VolumeObserver extends ContentObserver {
        public Context a;

        VolumeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }
    }

    private static final g_2 instance = new g_2();
    public final VolumeObserver d = new VolumeObserver();

    public static g_2 a() {
        return instance;
    }

    public void a(Context context) {
        d.a = context;
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, d);
    }
}
