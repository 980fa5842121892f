package adsupport;

import android.util.Log;

import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * Sends the loader's interstitial requests to the ad service, counting them.
 */
public class AdCallbackHandler {

    /**
     * Counts calls; the first request logs 1.
     */
    private int requests = 0;

    public void handleAd(MaxInterstitialAd interstitial) {
        requests++;
        Log.d("wordsearch", "mediation log: loader: interstitial request " + requests + " " + interstitial.getAdUnitId());
        // Counted before loading, so failed loads are included.
        interstitial.loadAd();
    }
}
