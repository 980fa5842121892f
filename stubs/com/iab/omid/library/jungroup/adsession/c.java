// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

/** A session's configuration. */
public final class c {
    public final f_2 creativeType;
    public final h impressionType;
    public final i_2 impressionOwner;
    public final i_2 mediaEventsOwner;
    public final boolean isolateVerificationScripts;

    private c(f_2 creativeType, h impressionType, i_2 impressionOwner, i_2 mediaEventsOwner, boolean isolate) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
        this.isolateVerificationScripts = isolate;
    }

    public static c a(f_2 creativeType, h impressionType, i_2 impressionOwner, i_2 mediaEventsOwner, boolean isolate) {
        com.iab.omid.library.jungroup.d.c.a(creativeType, "CreativeType is null");
        com.iab.omid.library.jungroup.d.c.a(impressionType, "ImpressionType is null");
        com.iab.omid.library.jungroup.d.c.a(impressionOwner, "Impression owner is null");
        return new c(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolate);
    }
}
