/*
 * Keeps several banners of one ad unit in the activity's content, loaded ahead and hidden, and
 * shows one at a time. handleCachingData builds the named units, and init, run after it, creates,
 * places and loads one view per unit. The load, display-failure and click callbacks key their
 * state by the ad's placement. A pending show request is met by the next banner to load while none
 * is visible. Hiding a banner also reloads it.
 */
package banners;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;

import org.json.JSONObject;

import adconfig.AdConfig;
import adhost.AdHost;
import adunits.AdUnit;
import ads.applovin.MaxMediator;

/**
 * The multi-banner manager: keeps several banners ("banner_0", "banner_1", ...) of one ad unit loaded
 * so that a banner can be shown at once. It stays off until the game sends caching data with a banner
 * count; while off, the mediator uses MaxBannerAd.
 */
public class BannerAdManager {

    /** Finds a cached banner's ad unit by the ad service's unit id. */
    public static class AdUnitLookup {
        private final HashMap<String, AdUnit> units;

        /**
         * Holds the manager's own map rather than a copy, so later caching data changes what find
         * sees.
         */
        AdUnitLookup(HashMap<String, AdUnit> units) {
            this.units = units;
        }

        /**
         * Returns the first unit in the map's iteration order whose id matches, or null.
         * handleCachingData gives every unit the same id.
         */
        public AdUnit find(String adUnitId) {
            for (AdUnit unit : units.values()) {
                if (unit.getAdUnitId().equals(adUnitId)) return unit;
            }
            return null;
        }
    }

    private static BannerAdManager instance;
    private final HashMap<String, AdUnit> bannerAdUnits = new HashMap<>();
    private final HashMap<String, MaxAdView> views = new HashMap<>();
    /**
     * True after a load and false after a display failure. Absent before any load, which
     * showBanner treats as not loaded.
     */
    private final HashMap<String, Boolean> loaded = new HashMap<>();
    private boolean enabled = false;
    /**
     * A show was requested, so onBannerLoaded may show a banner that loads while none is visible.
     */
    private boolean shouldShow = false;
    /**
     * Name of the visible banner, or null when none is shown.
     */
    private String shown = null;
    /**
     * Empty means no ceiling has been set; a non-empty value is given to each view as an extra
     * parameter.
     */
    private String ceilingCpm = "";

    public static BannerAdManager getInstance() {
        if (instance == null) instance = new BannerAdManager();
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Caching data: "bannerCount" banners of unit "adUnitId"; a count of 0 turns the manager off. */
    public void handleCachingData(MethodCall call) {
        Integer count = call.argument("bannerCount");
        String adUnitId = call.argument("adUnitId");
        // Off unless the count is positive and an id is present. A count of 0 or a missing
        // adUnitId disables the manager and leaves no units.
        enabled = count != null && count > 0 && adUnitId != null;
        bannerAdUnits.clear();
        if (!enabled) return;
        // A count of 3 gives banner_0, banner_1 and banner_2, all with the same ad unit id.
        for (int i = 0; i < count; i++) {
            String name = "banner_" + i;
            bannerAdUnits.put(name, new AdUnit(i, name, 2, adUnitId, "banner", "max_banner", 2));
        }
    }

    public HashMap<String, AdUnit> getBannerAdUnits() {
        return bannerAdUnits;
    }

    public AdUnitLookup getAdUnitLookup() {
        return new AdUnitLookup(bannerAdUnits);
    }

    public int getBannerCount() {
        return bannerAdUnits.size();
    }

    /** Makes a view for each cached banner in the activity's content and loads it. */
    public void init() {
        // Needs AdHost.host's activity; with no cached units, no view is made.
        Activity activity = AdHost.host.getActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (AdUnit unit : bannerAdUnits.values()) {
            MaxAdView view = new MaxAdView(unit.getAdUnitId(), activity);
            view.setListener(MaxMediator.instance);
            view.setRevenueListener(MaxMediator.instance);
            view.setPlacement(unit.getPlacement());
            // A ceiling set before init is applied here; one set later reaches existing views
            // through applyCeilingCpm.
            if (!ceilingCpm.equals("")) view.setExtraParameter("mCv4b", ceilingCpm);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = AdConfig.isBannerTop() ? Gravity.TOP : Gravity.BOTTOM;
            // Added hidden so that loading shows nothing; only showBanner makes a banner visible.
            view.setVisibility(View.GONE);
            content.addView(view, params);
            views.put(unit.getName(), view);
            unit.markRequested();
            view.loadAd();
        }
    }

    public void applyCeilingCpm(String cpm) {
        // Null or empty leaves the current ceiling unchanged.
        if (cpm == null || cpm.equals("")) return;
        ceilingCpm = cpm;
        for (MaxAdView view : views.values()) view.setExtraParameter("mCv4b", cpm);
    }

    public void setCpmRange(String ceil, String floor) {
        applyCeilingCpm(ceil);
    }

    public void updateFromJson(JSONObject json) {
        // A missing key yields an empty string, which changes nothing.
        String cpm = json.optString("bannerCPMCeil", "");
        if (!cpm.equals("")) applyCeilingCpm(cpm);
    }

    public void setShouldShow(boolean show) {
        shouldShow = show;
    }

    /** Shows the named cached banner, or the first loaded one when name is empty; show false hides it. */
    public boolean showBanner(String name, boolean show) {
        // show false hides whatever is visible, whatever the name.
        if (!show) return hideBannerAd("", "");
        // Set before the search, so if nothing has loaded yet, onBannerLoaded shows the first
        // banner that loads.
        shouldShow = true;
        for (String candidate : views.keySet()) {
            // A null or empty name accepts any loaded banner, taken in HashMap order.
            if ((name == null || name.equals("") || name.equals(candidate)) && Boolean.TRUE.equals(loaded.get(candidate))) {
                // Hides the previous banner first, so only one is ever visible.
                if (shown != null) views.get(shown).setVisibility(View.GONE);
                shown = candidate;
                views.get(candidate).setVisibility(View.VISIBLE);
                return true;
            }
        }
        // No matching loaded banner; shouldShow stays true for a later load.
        return false;
    }

    public boolean showBannerPlacement(String name, String source, String currentLevel) {
        AdHost.host.setAdUnit(source);
        AdHost.host.setPlacement(currentLevel);
        return showBanner(name, true);
    }

    public boolean hideBannerAd(String source, String currentLevel) {
        // Cleared so a later load does not bring a banner back.
        shouldShow = false;
        if (shown == null) return false;
        views.get(shown).setVisibility(View.GONE);
        // The hidden banner is reloaded for its next showing, and its loaded entry stays true.
        views.get(shown).loadAd();
        shown = null;
        return true;
    }

    public void onBannerLoaded(MaxAd ad) {
        loaded.put(ad.getPlacement(), true);
        AdUnit unit = bannerAdUnits.get(ad.getPlacement());
        if (unit != null) unit.markLoaded();
        // Only while a show is pending and nothing is visible, showing this banner by its
        // placement.
        if (shouldShow && shown == null) showBanner(ad.getPlacement(), true);
    }

    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d("wordsearch", "mediation log: banners: load failed " + adUnitId + " " + error.getMessage());
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // showBanner skips this banner until it loads again.
        loaded.put(ad.getPlacement(), false);
    }

    public void onAdClicked(MaxAd ad) {
        AdUnit unit = bannerAdUnits.get(ad.getPlacement());
        if (unit != null) AdHost.host.reportClick(unit);
    }

    public void onAdExpanded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: banners: expanded " + ad.getPlacement());
    }

    public void onAdCollapsed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: banners: collapsed " + ad.getPlacement());
    }
}
