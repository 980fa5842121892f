// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.walking;

/** Finishes a walker's reset on the main thread. */
public final class a implements Runnable {
    private final b_2 walker;

    public a(b_2 walker) {
        this.walker = walker;
    }

    @Override
    public void run() {
        walker.a.clear();
    }
}
