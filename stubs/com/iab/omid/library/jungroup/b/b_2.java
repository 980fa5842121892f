// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.b;

/** Shared tracking state while sessions are active. */
public final class b_2 {
    public static final b_2 d = new b_2();
    public boolean a_4;
    public boolean b;
    public Object c;
}
