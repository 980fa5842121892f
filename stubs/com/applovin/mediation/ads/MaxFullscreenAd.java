// Stand-in for the ad SDK (com.applovin): what its interstitial and rewarded ads share: load one ad
// from the ad service, report it to the listeners the app sets, show it once.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

import java.util.HashMap;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final Activity activity;
    private final MaxAdFormat format;
    private final HashMap<String, String> extras = new HashMap<>();
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private AdService.Ad loaded;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId, Activity activity, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        reviewListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void loadAd() {
        if (destroyed) return;
        AdService.load(adUnitId, format, extras, new AdService.LoadCallback() {
            public void loaded(AdService.Ad ad) {
                if (destroyed) return;
                loaded = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }

            public void failed(AdService.Error error) {
                if (!destroyed && listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    public boolean isReady() {
        return loaded != null && !destroyed;
    }

    public void showAd(String placement) {
        if (!isReady()) return;
        AdService.Ad ad = loaded;
        loaded = null;
        AdService.show(activity, ad, placement, listener, revenueListener, reviewListener);
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
    }
}
