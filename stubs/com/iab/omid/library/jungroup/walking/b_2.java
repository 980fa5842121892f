// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.walking;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** Walks the view tree of the sessions' ad views while any session is active. */
public final class b_2 {
    public static final b_2 g = new b_2();
    public static final Handler h = new Handler(Looper.getMainLooper());
    public static Handler i;
    public static final Runnable k = new Runnable() {
        @Override
        public void run() {
            g.a.add(System.nanoTime());
            if (i != null) i.postDelayed(k, 200);
        }
    };
    /** Times of the walks since the sessions became active. */
    public final List<Long> a = new ArrayList<>();

    /** Called when the first session starts. */
    public static void start() {
        if (i == null) {
            i = new Handler(Looper.getMainLooper());
            i.postDelayed(k, 200);
        }
    }
}
