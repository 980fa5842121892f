// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

/** The integration partner named to the measurement scripts. */
public final class Partner {
    public final String name;
    public final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("Name is null or empty");
        if (version == null || version.trim().isEmpty()) throw new IllegalArgumentException("Version is null or empty");
        return new Partner(name, version);
    }
}
