// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.b;

import com.iab.omid.library.jungroup.adsession.l;
import java.util.ArrayList;
import java.util.Collection;

/** All sessions, and those started. */
public final class a {
    public static final a c = new a();
    public final Collection<l> a = new ArrayList<>();
    public final Collection<l> b = new ArrayList<>();

    public boolean b() {
        return !b.isEmpty();
    }
}
