package adsupport;

import android.util.Log;

import com.applovin.mediation.ads.MaxAdView;

/**
 * Sends the loader's banner requests to the ad service, counting them.
 */
public class AdStatsHolder {

    /**
     * Counts calls; the first request logs 1.
     */
    private int loads = 0;

    public void trackLoad(MaxAdView bannerView) {
        loads++;
        Log.d("wordsearch", "mediation log: loader: banner request " + loads + " " + bannerView.getAdUnitId());
        // Counted before loading, so failed loads are included.
        bannerView.loadAd();
    }
}
