// Stand-in for the Open Measurement SDK build the ad SDK ships (com.iab.omid.library.jungroup, not
// served from Maven Central), written from the ad SDK's calls under the obfuscated names it uses.
package com.iab.omid.library.jungroup.adsession;

/** The context type. */
public enum e_2 { c }
