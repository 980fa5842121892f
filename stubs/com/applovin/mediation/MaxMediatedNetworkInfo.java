// Stand-in for the ad service's SDK (com.applovin): a network of the waterfall.
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getName();
}
