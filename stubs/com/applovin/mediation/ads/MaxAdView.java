// Stand-in for the ad SDK's banner view (com.applovin.mediation.ads.MaxAdView): loads banners from the
// ad service (see AdService), each load a paid impression; while auto-refresh is on a new banner loads
// every REFRESH_MILLIS. A tap on the view is a click on the banner it shows.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;

/**
 * A text view stands in for the banner creative and shows the network name and creative id of the
 * latest load.
 */
public class MaxAdView extends FrameLayout {
    static final long REFRESH_MILLIS = 30000;
    private final String adUnitId;
    private final HashMap<String, String> extras = new HashMap<>();
    private final TextView content;
    private final Runnable refresh = this::loadAd;
    private final Handler handler = AdService.main();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private String placement;
    private AdService.Ad shown;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        content = new TextView(context);
        addView(content);
        setOnClickListener(v -> {
            if (shown != null && listener != null) listener.onAdClicked(shown);
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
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

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void loadAd() {
        if (destroyed) return;
        handler.removeCallbacks(refresh);
        AdService.load(adUnitId, MaxAdFormat.BANNER, extras, new AdService.LoadCallback() {
            public void loaded(AdService.Ad ad) {
                if (destroyed) return;
                ad.placement = placement;
                shown = ad;
                content.setText(ad.getNetworkName() + " " + ad.getAdReviewCreativeId());
                if (listener != null) listener.onAdLoaded(ad);
                if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getAdReviewCreativeId(), ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
                if (autoRefresh) handler.postDelayed(refresh, REFRESH_MILLIS);
            }

            public void failed(AdService.Error error) {
                if (destroyed) return;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                if (autoRefresh) handler.postDelayed(refresh, REFRESH_MILLIS);
            }
        });
    }

    /**
     * Only the flag is set here, so nothing is scheduled until the next loadAd answers, whereas
     * the real view resumes refreshing on its own.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
    }
}
