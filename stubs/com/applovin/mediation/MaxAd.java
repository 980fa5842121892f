// Stand-in for the ad service's SDK (com.applovin): an ad that loaded, with the fields the app reads.
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    double getRevenue();

    String getAdReviewCreativeId();

    MaxAdWaterfallInfo getWaterfall();

    String getAdValue(String key, String defaultValue);
}
