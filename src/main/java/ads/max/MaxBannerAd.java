/*
 * Runs one adaptive banner through the MAX SDK on the host activity, picking its ad unit from
 * units registered by placement. init builds the view and hangs it on the activity content root,
 * and loadBanner, showBanner and hideBannerAd set shared flags and host state, then post the view
 * work to the UI thread. The SDK load callbacks clear and set those flags, show the banner if a
 * show was asked for meanwhile, and report tracking events. A price ceiling given before the view
 * exists, or for another unit, is parked as pending and applied in init or on the next load.
 */
package ads.max;

import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import ads.applovin.MaxMediator;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import in.mellavo.common.EventLogger;

import adhost.AdHost;

import adconfig.AdConfig;
import config.ViewUtil;

import adunits.AdUnit;

import util.ErrorLogger;
import util.TimeUtil;

public class MaxBannerAd extends MaxMediator {
    /**
     * Shared singleton: the flags, ids and maps are static while the two views belong to this
     * instance, so callers should go through this object.
     */
    public static MaxBannerAd instance = new MaxBannerAd();

    private static boolean bannerLoaded = false;
    private static boolean initialized = false;
    /**
     * Set true when a load starts and cleared only by onBannerLoaded or onAdLoadFailed; while it
     * is true showBanner returns false without starting another load.
     */
    private static boolean loadInProgress = false;
    /**
     * Read by loadBannerAd and onBannerLoaded so that a load finishing after a show request
     * displays the banner, and one finishing after a hide stays hidden.
     */
    private static boolean shouldShow = false;
    /**
     * Id of the chosen banner unit; it is empty when no registered placement starts with "BANNER",
     * and then findAdUnit finds nothing and loadBanner returns false.
     */
    private static String adUnitId = "";
    /**
     * Id to placement; with adUnitsByPlacement it forms the two-step lookup in findAdUnit.
     */
    private static final HashMap<String, String> placementByAdUnitId = new HashMap<>();
    private static final HashMap<String, AdUnit> adUnitsByPlacement = new HashMap<>();
    private MaxAdView bannerView;
    private MaxAdView secondBannerView;
    private static long loadStartTime = 0;
    /**
     * setPriceCeilingCpm writes the same value here and in ceilingCpm, while setCeilingCpm changes
     * only ceilingCpm; both must be non-empty to appear in the load tracking string.
     */
    private static String floorCpm = "";
    /**
     * Ceiling waiting for a view whose unit id matches; only the latest pending pair is kept.
     */
    private static String pendingAdUnitId = "";
    private static String pendingCpm = "";
    private static String ceilingCpm = "";

    /**
     * Clears the root layout and places a new container holding the banner in a 50 dp strip, e.g.
     * 100 px at display density 2.0.
     */
    private void addBannerToLayout() {
        final RelativeLayout bannerContainer = new RelativeLayout(AdHost.host.getActivity());
        RelativeLayout area = AdConfig.getRootLayout();
        area.removeAllViews();
        area.addView(bannerContainer);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50,
                AdHost.host.getActivity().getResources().getDisplayMetrics()));

        // Fullscreen mode overrides the top setting, so the strip sits at the bottom unless the
        // banner is set to top and the app is not fullscreen.
        if (!AdConfig.isBannerTop() || AdConfig.isFullscreen())
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        else
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The view is moved only when it already has a parent; otherwise the new container stays
        // empty.
        if (bannerView != null && bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            bannerContainer.addView(bannerView, rlParams);
        }
    }

    /**
     * Must run on the UI thread with a non-null view; hideBannerAd checks for null before posting
     * it.
     */
    private void hideBanner() {
        bannerView.setVisibility(View.GONE);
        bannerView.stopAutoRefresh();
        trackAdEvent(findAdUnit(adUnitId), "hidden", "", "", adUnitId);
    }

    /**
     * Runs on the UI thread, posted by loadBanner.
     */
    private void loadBannerAd(AdUnit adUnit) {

        adUnit.markRequested();
        trackAdView(adUnit, "request", "" + adUnit.getLoadCount(), "");
        loadInProgress = true;
        Log.d("wordsearch", "mediation log: max: banner: load call " + bannerView.getAdUnitId() + " " + adUnitId);
        // After refreshAdUnitId has picked a different unit, the old view is destroyed and
        // detached and init builds a new one for the current id.
        if (!bannerView.getAdUnitId().equals(adUnitId)) {
            String network = adUnit.getNetwork();
            EventLogger.log("ad_tracking_max", network , "banner_unit_changed", AdHost.host.getCurrentAdUnit(), bannerView.getAdUnitId(), adUnitId, "", "", "");
            bannerView.destroy();
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            init();
        }
        bannerView.setPlacement(adUnit.getPlacement());
        // A ceiling parked for the new view's unit is applied before the request goes out.
        if (!pendingCpm.equals("")) {
            setPriceCeilingCpm(pendingAdUnitId, pendingCpm);
        }

        // Start time for both the load duration in onBannerLoaded and the wait logged in
        // showBannerAd.
        loadStartTime = TimeUtil.now();

        // The load goes through adStats.trackLoad when adLoader is ready and enabled, and straight
        // to the view otherwise.
        if (adLoader.isReady() && adLoader.isEnabled()) {
            adStats.trackLoad(bannerView);
        } else
            bannerView.loadAd();

        Log.d("wordsearch", "mediation log: max: request banner");

        // A banner loaded while no show is wanted stays hidden with auto-refresh stopped until
        // showBanner makes it visible.
        if (!shouldShow) {
            bannerView.setVisibility(View.GONE);
            bannerView.stopAutoRefresh();
        }
    }

    /**
     * The parameter adUnitId shadows the field, so the field is named explicitly when looking up
     * the unit to track.
     */
    private void showBannerAd(String oldAdUnitId, String adUnitId) {
        bannerView.setVisibility(View.VISIBLE);
        bannerView.startAutoRefresh();

        // A view is logged only when the host's unit changed, with the wait since load start; e.g.
        // a load started at 1000 ms and shown at 3500 ms logs 2500.
        if (!oldAdUnitId.equals(adUnitId)) {
            long waitForShow = (TimeUtil.now() - loadStartTime);
            trackAdView(findAdUnit(MaxBannerAd.adUnitId), "view", "" + TimeUtil.getTimestamp(), "" + waitForShow);
        }
    }

    /**
     * Fills placementByAdUnitId and stops at the first placement starting with "BANNER" in the
     * map's iteration order, which HashMap does not fix; entries after the break are not recorded,
     * and with no match adUnitId becomes empty.
     */
    private void refreshAdUnitId() {
        String newAdUnitId = "";
        for (Map.Entry<String, AdUnit> e : adUnitsByPlacement.entrySet()) {
            AdUnit adUnit = e.getValue();
            placementByAdUnitId.put(adUnit.getId(), adUnit.getPlacement());
            if (adUnit.getPlacement().startsWith("BANNER")) {
                newAdUnitId = adUnit.getId();
                break;
            }
        }

        adUnitId = newAdUnitId;
    }

    public void attachBannerOnUi() {
        AdHost.host.getActivity().runOnUiThread(() -> addBannerToLayout());
    }

    public HashMap<String, AdUnit> getAdUnits() {
        return adUnitsByPlacement;
    }

    /**
     * Returns true whenever the view exists, even if loadBanner itself returns false.
     */
    public boolean showBannerIfReady() {
        if (bannerView == null) {
            Log.d("wordsearch", "mediation log: max: banner: banner view is null");
            return false;
        }

        loadBanner();
        return true;
    }

    /**
     * Host state and the show flag change even when there is no view, so a later load stays
     * hidden; the result is always true.
     */
    public boolean hideBannerAd(String adUnit, String placement) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to hide banner ad");

        AdHost.host.setAdUnit(adUnit);
        AdHost.host.setPlacement(placement);
        setShouldShow(false);

        if (bannerView == null)
            return true;

        AdHost.host.getActivity().runOnUiThread(() -> hideBanner());
        return true;
    }

    /**
     * Keyed by placement, so a second unit with the same placement replaces the first; the id map
     * is filled later by refreshAdUnitId.
     */
    public void registerAdUnit(AdUnit adConfig) {
        String placement = adConfig.getPlacement();
        adUnitsByPlacement.put(placement, adConfig);
    }

    @Override
    public void init() {

        refreshAdUnitId();

        // Built for whatever id refreshAdUnitId chose, possibly an empty one.
        bannerView = new MaxAdView(adUnitId, AdHost.host.getActivity());
        ViewUtil.register(bannerView);
        bannerView.setExtraParameter("adaptive_banner", "true");

        // The adaptive height in dp is turned into pixels for the layout params.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(AdHost.host.getActivity()).getHeight();
        int heightDp = AppLovinSdkUtils.dpToPx(AdHost.host.getActivity(), height);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightDp);
        if (AdConfig.isBannerTop()) layoutParams.gravity = Gravity.TOP;
        else layoutParams.gravity = Gravity.BOTTOM;
        bannerView.setLayoutParams(layoutParams);

        ViewGroup rootView = (ViewGroup) AdHost.host.getActivity().findViewById(android.R.id.content);
        rootView.addView(bannerView);

        // All callbacks go to MaxMediator.instance rather than to this object.
        bannerView.setRevenueListener(MaxMediator.instance);
        bannerView.setListener(MaxMediator.instance);
        bannerView.setAdReviewListener(MaxMediator.instance);

        // Set before the pending ceiling and the auto-load so that onAdUnitUpdated stops ignoring
        // updates from here on.
        initialized = true;
        if (!pendingCpm.equals("")) {
            setPriceCeilingCpm(pendingAdUnitId, pendingCpm);
        }

        if (AdConfig.isAutoLoad()) {
            loadBanner();
        }

        EventLogger.log("ad_tracking_max", "banner_init", sessionId, "", "", "", "", "", "");
    }

    // Load banner
    public boolean loadBanner() {
        Log.d("wordsearch", "mediation log: max: banner: calling to load banner");
        AdUnit adUnit = findAdUnit(adUnitId);
        if (adUnit == null) {
            Log.d("wordsearch", "max log: banner: adUnit is null");
            return false;
        }
        if (bannerView == null) {
            trackAdView(adUnit, "request_fail", "", "");
            Log.d("wordsearch", "mediation log: max: banner: maxAD view is null, so not loading");
            return false;
        }
        AdHost.host.getActivity().runOnUiThread(() -> loadBannerAd(adUnit));
        return true;
    }

    public void setCeilingCpm(String cpm) {
        ceilingCpm = cpm;
    }

    /**
     * Clears the in-progress flag, marks the banner loaded, and shows it at once if a show was
     * asked for while it loaded.
     */
    public void onBannerLoaded(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: banner: banner loaded: id " + adUnitId + ", network " + maxAd.getNetworkName());
        loadInProgress = false;
        bannerLoaded = true;
        AdUnit adUnit = findAdUnit(adUnitId);
        updateAdState(bannerLoaded, adUnit);
        if (shouldShow) {
            Log.d("wordsearch", "mediation log: max: banner loaded - and being shown: " + adUnitId);
            showBanner(AdHost.host.getCurrentAdUnit(), AdHost.host.getPlacement());
        }

        String genusStr = maxAd.getNetworkName() + "@";
        try {
            Formatter formatter = new Formatter();
            if (!floorCpm.equals("") && !ceilingCpm.equals("")) {
                formatter.format("%.6f", Double.parseDouble(floorCpm));
                genusStr += "" + formatter + ",";
                formatter.close();

                formatter = new Formatter();
                formatter.format("%.6f", Double.parseDouble(ceilingCpm));
                genusStr += "" + formatter + ",";
                formatter.close();
            }
            formatter = new Formatter();
            formatter.format("%.6f", maxAd.getRevenue());
            genusStr += "" + formatter.toString();
            formatter.close();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        Log.d("wordsearch", "mediation log: max: banner load tracking genus field " + genusStr + " " + floorCpm + " " + ceilingCpm);
        long loadTime = TimeUtil.now() - loadStartTime;
        // Load time in ms, the unit's floor and its load count, joined by @.
        final String extra = "" + loadTime + "@" + adUnit.getFloorCpm() + "@" + adUnit.getLoadCount();

        String genus = adUnit.getId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();

        trackAdEvent(adUnit, "load", extra, genusStr, genus);
        trackAdEvent(adUnit, "load_status", "", adUnit.getPlacement(), genus);

        // Marked after both events are sent, so they carry the count from before this load.
        adUnit.markLoaded();

    }

    /**
     * Empty or null input is ignored and leaves any pending pair as it is.
     */
    public void setPriceCeilingCpm(String adUnitId, String cpm) {
        Log.d("wordsearch", "mediation log: max: PCB: setPriceCeilingCPM "  + adUnitId + " " + cpm);
        if (adUnitId == null || adUnitId.equals("") || cpm == null || cpm.equals(""))
            return;

        if (bannerView != null) {
            // Applied only when the view's unit matches; it goes to both views and clears the
            // pending pair, otherwise the pair waits for init or the next load.
            if (bannerView.getAdUnitId().equals(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: PCB: actual setPriceCeilingCPM " + adUnitId + " " + cpm);
                bannerView.setExtraParameter("mCv4b", cpm);
                if (secondBannerView != null)
                    secondBannerView.setExtraParameter("mCv4b", cpm);
                floorCpm = cpm;
                ceilingCpm = cpm;
                pendingCpm = "";
                pendingAdUnitId = "";
            } else {
                pendingCpm = cpm;
                pendingAdUnitId = adUnitId;
            }
        } else {
            pendingCpm = cpm;
            pendingAdUnitId = adUnitId;
        }
    }

    public void setShouldShow(boolean show) {
        shouldShow = show;
    }

    public boolean showBanner(String adUnit, String placement) {
        Log.d("wordsearch", "mediation log: max: banner: coming here to show banner ad");

        // The value from getCurrentAdUnit is held before setAdUnit changes host state, and showBannerAd
        // compares it to the new unit to decide whether to log a view with the wait since load
        // start.
        final String oldAdUnitId = AdHost.host.getCurrentAdUnit();
        // Host state and the show flag are set before any early return, so a load already running
        // shows the banner when it ends.
        AdHost.host.setAdUnit(adUnit);
        AdHost.host.setPlacement(placement);
        setShouldShow(true);

        if (AdConfig.isBannerAttached()) {
            attachBannerOnUi();
        }

        if (loadInProgress) {
            Log.d("wordsearch", "mediation log: max: banner: load already in progress");
            return false;
        }

        if (bannerView == null) {
            Log.d("wordsearch", "mediation log: max: banner: banner view is null");
            return false;
        }

        // Not loaded yet, so this starts a load and the banner appears from onBannerLoaded.
        if (!bannerLoaded) {
            return showBannerIfReady();
        }

        AdHost.host.getActivity().runOnUiThread(() -> showBannerAd(oldAdUnitId, adUnit));
        return true;
    }


    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: banner: banner clicked");
        AdUnit adUnit = findAdUnit(adUnitId);
        // Same id@network placement@waterfall format as the load events.
        String genus = adUnit.getId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        trackAdEvent(adUnit, "click", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), genus);
        AdHost.host.reportClick(adUnit);
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: banner: banner collapsed");
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        String errorText = maxError.toString();
        // Error text is cut to at most 50 characters.
        trackAdView(findAdUnit(adUnitId), "view_fail", errorText.substring(0, Math.min(50, errorText.length())), "");
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        Log.d("wordsearch", "mediation log: max: banner: banner expanded");
    }

    @Override
    public void onAdLoadFailed(String failedAdUnitId, MaxError maxError) {
        Log.d("wordsearch", "mediation log: max: banner: banner failed, " + maxError.toString() + " - " + adUnitId);
        loadInProgress = false;
        bannerLoaded = false;
        AdUnit adUnit = findAdUnit(adUnitId);
        updateAdState(bannerLoaded, adUnit);

        // The waterfall name is appended only when the error has one, leaving e.g. "id@" without
        // it.
        String genus = adUnit.getId() + "@";
        if (maxError.getWaterfall() != null)
            genus += maxError.getWaterfall().getName();
        String errorText = maxError.toString();
        trackAdEvent(adUnit, "load_fail", "" + (TimeUtil.now() - loadStartTime), errorText.substring(0, Math.min(50, errorText.length())), genus);

        String key = "ad_tracking_max" + "-" + adUnit.getNetwork() + "-" + "load_fail";
        EventLogger.log("exception", "", maxError.toString(), key, "", "", "", "", "");
    }

    /**
     * The local adUnitId shadows the field; both maps are updated before refreshAdUnitId, which
     * may pick a new unit so that loadBannerAd rebuilds the view.
     */
    public void onAdUnitUpdated(AdUnit newAdUnit) {
        if (!initialized) // ignore updates that arrive before init
            return;
        String adUnitId = newAdUnit.getId();
        placementByAdUnitId.put(adUnitId, newAdUnit.getPlacement());

        adUnitsByPlacement.put(newAdUnit.getPlacement(), newAdUnit);
        refreshAdUnitId();

        Log.d("wordsearch", "mediation log: max: banner: update ad unit");

        loadBanner();
    }

    /**
     * An unknown id gives a null placement, and HashMap.get(null) returns null unless a null key
     * was stored.
     */
    @Override
    public AdUnit findAdUnit(String adUnitId) {
        try {
            String placement = placementByAdUnitId.get(adUnitId);
            return adUnitsByPlacement.get(placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
