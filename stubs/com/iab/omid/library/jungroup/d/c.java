// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.d;

import com.iab.omid.library.jungroup.adsession.l;

/** Argument and state checks. */
public final class c {
    public static void a(Object value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
    }

    /** The session must be started and not finished. */
    public static void b(l session) {
        if (!session.f) throw new IllegalStateException("AdSession is not started");
        if (session.g) throw new IllegalStateException("AdSession is finished");
    }
}
