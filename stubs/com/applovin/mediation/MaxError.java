// Stand-in for the ad service's SDK (com.applovin): why a load or a display failed.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
