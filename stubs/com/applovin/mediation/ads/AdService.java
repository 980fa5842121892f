// Stand-in for the ad service behind the ad SDK (com.applovin): no network. Its only demand is a house
// network that bids HOUSE_CPM for every request; an ad unit's price ceiling (extra parameter "mCv4b")
// below that bid, or its price floor (extra parameter "price_floor") above it, leaves the request
// unfilled. Answers arrive on the main thread, as the SDK delivers them. A full-screen ad stays on its
// activity for VIEW_MILLIS, then closes; while it shows, another full-screen ad cannot be displayed.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class AdService {
    static final double HOUSE_CPM = 2.0;
    static final String HOUSE_NETWORK = "AppLovin";
    static final long VIEW_MILLIS = 1000;
    private static final WeakHashMap<Activity, Boolean> showing = new WeakHashMap<>();
    private static int creatives;

    interface LoadCallback {
        void loaded(Ad ad);

        void failed(Error error);
    }

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    static void load(String adUnitId, MaxAdFormat format, Map<String, String> extras, LoadCallback callback) {
        long start = SystemClock.elapsedRealtime();
        String ceiling = extras.get("mCv4b");
        String floor = extras.get("price_floor");
        boolean filled = (ceiling == null || Double.parseDouble(ceiling) >= HOUSE_CPM)
                && (floor == null || Double.parseDouble(floor) <= HOUSE_CPM);
        main().post(() -> {
            Waterfall waterfall = new Waterfall(SystemClock.elapsedRealtime() - start, filled, "house_" + adUnitId);
            if (filled) callback.loaded(new Ad(format, adUnitId, "house_" + adUnitId, waterfall));
            else callback.failed(new Error(204, "No Fill", waterfall));
        });
    }

    /** Shows a loaded full-screen ad on the activity and plays it to its end. */
    static void show(Activity activity, Ad ad, String placement, MaxAdListener listener, MaxAdRevenueListener revenue, MaxAdReviewListener review) {
        ad.placement = placement;
        if (Boolean.TRUE.equals(showing.get(activity)) || activity.isFinishing()) {
            main().post(() -> listener.onAdDisplayFailed(ad, new Error(-23, "Cannot show ad: another fullscreen ad is already showing", null)));
            return;
        }
        showing.put(activity, true);
        // Nothing is drawn on the activity and the user has no way to close the ad, unlike the
        // real SDK, which opens its own ad screen; these callbacks run on their own instead.
        main().post(() -> {
            listener.onAdDisplayed(ad);
            if (review != null) review.onCreativeIdGenerated(ad.creativeId, ad);
            if (revenue != null) revenue.onAdRevenuePaid(ad);
            if (listener instanceof MaxRewardedAdListener && ad.format == MaxAdFormat.REWARDED) ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
        });
        main().postDelayed(() -> {
            showing.remove(activity);
            if (listener instanceof MaxRewardedAdListener && ad.format == MaxAdFormat.REWARDED) {
                ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new Reward());
            }
            listener.onAdHidden(ad);
        }, VIEW_MILLIS);
    }

    static final class Ad implements MaxAd {
        final MaxAdFormat format;
        final String adUnitId;
        final String networkPlacement;
        final Waterfall waterfall;
        final String creativeId = "house_creative_" + (++creatives);
        String placement;

        Ad(MaxAdFormat format, String adUnitId, String networkPlacement, Waterfall waterfall) {
            this.format = format;
            this.adUnitId = adUnitId;
            this.networkPlacement = networkPlacement;
            this.waterfall = waterfall;
        }

        public MaxAdFormat getFormat() { return format; }
        public String getAdUnitId() { return adUnitId; }
        public String getNetworkName() { return HOUSE_NETWORK; }
        public String getNetworkPlacement() { return networkPlacement; }
        public String getPlacement() { return placement; }
        /**
         * The revenue is fixed here: 2.0 / 1000 gives 0.002 for every impression, where the real
         * SDK reports what the winning network paid.
         */
        public double getRevenue() { return HOUSE_CPM / 1000; }
        public String getAdReviewCreativeId() { return creativeId; }
        public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
        /**
         * Every key yields the given default here, while the real SDK returns the ad's values set
         * on the server.
         */
        public String getAdValue(String key, String defaultValue) { return defaultValue; }
    }

    static final class Error implements MaxError {
        final int code;
        final String message;
        final Waterfall waterfall;

        Error(int code, String message, Waterfall waterfall) {
            this.code = code;
            this.message = message;
            this.waterfall = waterfall;
        }

        public int getCode() { return code; }
        public String getMessage() { return message; }
        public MaxAdWaterfallInfo getWaterfall() { return waterfall; }

        @Override
        public String toString() {
            return "MaxError{code=" + code + ", message=\"" + message + "\", mediatedNetworkErrorCode=" + code + "}";
        }
    }

    static final class Waterfall implements MaxAdWaterfallInfo, MaxNetworkResponseInfo, MaxMediatedNetworkInfo {
        final long latency;
        final boolean loaded;
        final String networkPlacement;

        Waterfall(long latency, boolean loaded, String networkPlacement) {
            this.latency = latency;
            this.loaded = loaded;
            this.networkPlacement = networkPlacement;
        }

        public String getName() { return "Default Waterfall"; }
        public String getTestName() { return "Control"; }
        public long getLatencyMillis() { return latency; }
        public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.singletonList(this); }
        public AdLoadState getAdLoadState() { return loaded ? AdLoadState.AD_LOADED : AdLoadState.FAILED_TO_LOAD; }
        public MaxMediatedNetworkInfo getMediatedNetwork() { return new MaxMediatedNetworkInfo() {
            public String getName() { return HOUSE_NETWORK; }
        }; }
        public Bundle getCredentials() {
            Bundle credentials = new Bundle();
            credentials.putString("placement_id", networkPlacement);
            return credentials;
        }
    }

    static final class Reward implements MaxReward {
        public String getLabel() { return "coins"; }
        public int getAmount() { return 1; }
    }
}
