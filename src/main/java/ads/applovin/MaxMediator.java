/*
 * Bridges the AppLovin MAX mediation SDK to the app's ad code: one shared instance receives every
 * MAX ad callback and also serves calls arriving from Dart through MethodCall arguments. Init runs
 * in two halves, the asynchronous SDK init callback and a consent decision, and initAdUnitsIfReady
 * starts loading and the per-format managers only once both have happened. Each ad is sorted as
 * interstitial, banner or rewarded, and the matching manager receives the callback:
 * MaxInterstitialAds, RewardedAds, and for banners either the multi-banner BannerAdManager when
 * enabled or the single MaxBannerAd. Session flags set while showing an ad decide whether
 * interstitial callbacks go to the rewarded manager or the reverse, and most callbacks also log
 * tracking events before routing.
 */
package ads.applovin;

import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.flutter.plugin.common.MethodCall;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import adsupport.AdCallbackHandler;
import adsupport.AdLoader;
import adsupport.AdStateHolder;
import adsupport.AdStatsHolder;

import ads.max.MaxInterstitialAds;
import ads.max.RewardedAds;
import ads.max.MaxBannerAd;

import banners.BannerAdManager;

import adhost.AdHost;

import org.json.JSONObject;

import adunits.AdProvider;
import adunits.AdUnit;
import adunits.DeviceInfo;

import util.ProbabilityUtil;
import util.TimeUtil;

import adconfig.AdConfig;

import in.mellavo.common.EventLogger;

import util.ErrorLogger;

import bridge.TrackingSender;

public class MaxMediator extends AdHost implements
        AdProvider,
        MaxAdViewAdListener,
        MaxAdListener,
        MaxRewardedAdListener,
        MaxAdRevenueListener,
        MaxAdReviewListener {

    /**
     * Created eagerly when the class loads, so the constructor runs before init() or any Dart call
     * can reach this object.
     */
    public static MaxMediator instance = new MaxMediator();
    /**
     * Filled only by updateSessionData and read through the static getters below; each stays at
     * Java's default of 0 until the first session update.
     */
    private static int bannerVariant, interstitialVariant, videoVariant;

    public AdLoader adLoader;
    public AdStatsHolder adStats;
    public AdCallbackHandler adCallbacks;
    public AdStateHolder adState;

    /**
     * isConsentGiven returns this field, and both grantConsent and revokeConsent set it to true.
     * initAdUnitsIfReady treats it as the alternative to AdConfig.isAutoInit().
     */
    private Boolean consentFlag = false;
    /**
     * Set to true only in the SDK init callback, so despite its name it records that SDK
     * initialization has finished. Ad loading and unit init both wait for it.
     */
    private Boolean consentGiven = false;
    /**
     * Latches to true the first time initAdUnitsIfReady gets past its guard, so managers are
     * initialised at most once per instance.
     */
    private boolean initStarted = false;
    private BannerAdManager bannerAds;

    /**
     * Builds the loader, stats, callback and state helpers owned by this instance and takes the
     * shared BannerAdManager, which later decides at each call whether multi-banner logic or the
     * single MaxBannerAd handles banners.
     */
    public MaxMediator() {

        adLoader = new AdLoader();
        adStats = new AdStatsHolder();
        adCallbacks = new AdCallbackHandler();
        adState = new AdStateHolder();

        if (bannerAds == null) {

            bannerAds = BannerAdManager.getInstance();
        }
    }

    /**
     * The three static getters expose the variants stored by the most recent updateSessionData
     * call.
     */
    public static int getBannerVariant() {

        return bannerVariant;
    }

    public static int getInterstitialVariant() {

        return interstitialVariant;
    }

    public static int getVideoVariant() {

        return videoVariant;
    }

    /**
     * Only the ceiling value is passed on; cpmFloor is accepted but not forwarded to either banner
     * path.
     */
    private void updateCpmCeil(String cpmCeil, String cpmFloor) {

        if (bannerAds.isEnabled()) {

            bannerAds.applyCeilingCpm(cpmCeil);
        } else {

            MaxBannerAd.instance.setCeilingCpm(cpmCeil);
        }
    }

    /**
     * With the multi-banner manager enabled, the ceiling and floor go to it and requiredAdUnit is
     * not used. Otherwise only the ceiling is set on MaxBannerAd for the named unit, and the floor
     * is not passed on.
     */
    private void setBannerCpm(String requiredAdUnit, String cpmCeil, String cpmFloor) {

        if (bannerAds.isEnabled()) {

            bannerAds.setCpmRange(cpmCeil, cpmFloor);
        } else {

            MaxBannerAd.instance.setPriceCeilingCpm(requiredAdUnit, cpmCeil);
        }
    }

    private void setInterstitialCpm(MethodCall call) {

        MaxInterstitialAds.instance.setInterstitialCpm(call);
    }

    /**
     * Silently does nothing while the host app reports ads as disabled, so caching data sent
     * before enabling is lost rather than queued.
     */
    private void setMultipleBannersCaching(MethodCall call) {

        if (!app.isEnabled()) {

            return;
        }

        bannerAds.handleCachingData(call);
    }

    private void setRewardedVideoCpm(MethodCall call) {

        RewardedAds.instance.setRewardedVideoCpm(call);
    }

    // Ad type codes: 1 = interstitial, 2 = banner, 3 = rewarded.
    private int adTypeOf(String adUnitId) {

        // Rewarded is checked before interstitial, so an ID known to both managers counts as 3.
        // Any ID neither manager recognises, including unknown ones, falls through to 2 and is
        // handled as a banner by every caller.
        if (RewardedAds.instance.hasAdUnit(adUnitId)) {

            return 3;
        }

        if (MaxInterstitialAds.instance.hasAdUnit(adUnitId)) {

            return 1;
        }

        return 2;
    }

    /**
     * Assigns the app's user ID to the SDK only when the SDK has none or an empty one, so an
     * identifier set earlier through setUserIdentifier is kept.
     */
    private void ensureUserIdentifier() {

        String userId = AppLovinSdk.getInstance(app.getActivity()).getUserIdentifier();

        if (userId == null || userId.equals("")) {

            setUserIdentifier(getUserId());
        }
    }

    private void initSdk() {

        // AdConfig is prepared first because the SDK init callback below reads
        // AdConfig.isAutoInit().
        AdConfig.prepare();
        ensureUserIdentifier();

        AppLovinSdk.getInstance(app.getActivity()).setMediationProvider("max");
        // initializeSdk returns at once; the listener runs later. initAdUnitsIfReady may therefore
        // run from here or from a consent call, whichever arrives second.
        AppLovinSdk.initializeSdk(app.getActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {

                Log.i("wordsearch", "mediation log: max: Ad SDK initialization finished");

                EventLogger.logEvent(
                        "ad_tracking_max", "",
                        "init_callback", "", "success",
                        "", "", "", "");

                // This is the only place consentGiven becomes true. It has to be set before the
                // call below, whose guard requires it.
                consentGiven = true;

                try {
                    // Without auto init and before any consent call, nothing starts here; a later
                    // grantConsent or revokeConsent with fromDart false retries the start.
                    // Exceptions are logged so they do not escape the SDK callback.
                    if (AdConfig.isAutoInit() || consentFlag) {
                        initAdUnitsIfReady();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Begins the asynchronous SDK init and then starts the loader without waiting for it.
     * onConfigured has an empty body in this class.
     */
    public void init() {

        initSdk();
        adLoader.start();
        onConfigured(AdConfig.isSessionStart());

        // When memory tracking is on, logs one session-start event whose fields are the battery
        // level, used and available memory joined by "@", and the airplane-mode state.
        if (AdConfig.isMemoryTracking()) {

            EventLogger.logEvent("ad_tracking_max",
                    "memory_tracking_session_start",
                    "" + DeviceInfo.getBatteryLevel(),
                    DeviceInfo.getUsedMemory(app.getActivity())
                            + "@" + DeviceInfo.getAvailableMemory(app.getActivity()),
                    DeviceInfo.isAirplaneMode(app.getActivity())
                            ? "airplane_mode_on"
                            : "airplane_mode_off", "", "", "", "");
        }
    }

    /**
     * Reports whether grant or revoke has been called, not which of the two it was.
     */
    public boolean isConsentGiven() {

        return consentFlag;
    }

    public void initAdUnitsIfReady() {

        Log.d("wordsearch", "mediation log: max: checkAndInitAdUnits "
                + app.isEnabled() + " " + consentGiven + " " + consentFlag);

        // All four conditions must pass: ads enabled, SDK initialised, consent decided or auto
        // init on, and not already started. For example, if consent arrives before the SDK
        // callback, consentGiven is still false here, so this call returns and the callback's own
        // call does the start.
        if (!app.isEnabled()
                || !consentGiven
                || (!consentFlag && !AdConfig.isAutoInit())
                || initStarted) {

            return;
        }

        // Latched before the work below, so a second caller arriving while loading begins returns
        // at the guard instead of initialising managers twice.
        initStarted = true;

        loadAdsIfReady();
        // Manager init is posted to the UI thread, so it runs after this method returns while
        // loading begins on the current thread.
        app.getActivity().runOnUiThread(this::initAdManagers);
    }

    public void loadAdsIfReady() {

        // Also re-checked on every updateSessionData call, so loading can start later once the
        // host allows it, provided the SDK has initialised.
        if (app.canLoadAds() && app.isEnabled() && consentGiven) {

            adLoader.load(app.getActivity());
        }
    }

    /**
     * These host lifecycle hooks are empty for this mediator.
     */
    public void onConfigured(boolean isSession) {

    }

    public void reset() {

    }

    public void onCreate() {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    /**
     * Banners go to exactly one of the two banner paths depending on whether the multi-banner
     * manager is enabled; interstitial and rewarded managers are always initialised.
     */
    private void initAdManagers() {

        if (bannerAds.isEnabled()) {
            bannerAds.init();
        } else {
            MaxBannerAd.instance.init();
        }

        MaxInterstitialAds.instance.init();
        RewardedAds.instance.init();
    }

    /**
     * True only for an interstitial unit (type 1) while the host's w2e mode is on and the
     * interstitial session flag is set, which showPlacement does after a successful INTERSTITIAL
     * show with setSession true. The callbacks use this to route the ad through the rewarded
     * manager.
     */
    public boolean isW2eInterstitial(AdUnit adUnit) {

        if (adUnit == null) {

            return false;
        }

        return adUnit.getType() == 1
                && app.isW2eEnabled()
                && MaxInterstitialAds.instance.isInterstitialEnabled();
    }

    /**
     * Type-1 units count as video placements while both the host's RV backfill switch and the
     * interstitial manager's backfill flag are set; showPlacement sets that flag after an
     * RV_BACKFILL show with setSession false.
     */
    public boolean isVideoPlacement(AdUnit adUnit) {

        if (adUnit == null) {

            return false;
        }

        return adUnit.getType() == 1
                && app.isRvBackfillEnabled()
                && MaxInterstitialAds.instance.isRvBackfillEnabled();
    }

    /**
     * An interstitial unit in slot 3 that is not currently acting as a video placement. Callbacks
     * treat such units like w2e interstitials and route them to the rewarded manager.
     */
    public boolean isInterstitialNotVideo(AdUnit adUnit) {

        if (adUnit == null) {

            return false;
        }

        return adUnit.getType() == 1
                && adUnit.getSlot() == 3
                && !isVideoPlacement(adUnit);
    }

    /**
     * A rewarded unit (type 3) while RV backfill is on and RewardedAds has been flagged enabled.
     * Such units are routed to the interstitial manager in callbacks and relabelled "interstitial"
     * in tracking.
     */
    public boolean isRewardedEligible(AdUnit adUnit) {

        if (adUnit == null) {

            return false;
        }

        return adUnit.getType() == 3
                && app.isRvBackfillEnabled()
                && RewardedAds.instance.isEnabled();
    }

    /**
     * Clears all three session flags, so the routing predicates above fall back to each unit's
     * native manager until the next successful show.
     */
    public void resetAdFlags() {

        MaxInterstitialAds.instance.setInterstitialEnabled(false);
        MaxInterstitialAds.instance.setRvBackfillEnabled(false);
        RewardedAds.instance.setRewardedEnabled(false);
    }

    /**
     * Logs under the ad_tracking_max category and pads the two trailing event fields with empty
     * strings.
     */
    public void trackEvent(String placement, String action, String label, String value, String data, String info) {

        EventLogger.logEvent("ad_tracking_max", placement, action, label, value, data, info, "", "");
    }

    /**
     * A null match only writes a log line and skips the event, so creative tracking never fails on
     * an ad ID that no manager knows.
     */
    public void trackCreative(AdUnit matched, String creativeId, String networkName, String networkPlacement,
            String source, String revenue) {

        if (matched == null) {

            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }

        EventLogger.logEvent("ad_tracking_creative", matched.getPlacement(), creativeId, networkName,
                networkPlacement, source, revenue, "", "");
    }

    /**
     * Same relabelling as trackAdEvent, but the last field is the unit's name rather than
     * caller-supplied info.
     */
    public void trackAdView(AdUnit matched, String action, String detail, String networkName) {

        if (matched == null) {

            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }

        String placement = matched.getPlacement();

        // The w2e checks run first, so a type-1 unit matching them is labelled "w2e" even if it
        // could also match another rule. A type-3 unit that is rewarded-eligible is labelled
        // "interstitial"; all others keep their own placement.
        if (isW2eInterstitial(matched) || isInterstitialNotVideo(matched)) {

            placement = "w2e";
        } else if (isRewardedEligible(matched)) {

            placement = "interstitial";
        }

        EventLogger.logEvent("ad_tracking_max", placement, action, app.getAppVersion(), detail, networkName,
                matched.getName(), "", "");
    }

    /**
     * Used by the click, view, view-fail and close callbacks; info usually carries a waterfall key
     * such as unitName@networkPlacement@waterfallName.
     */
    public void trackAdEvent(AdUnit matched, String action, String detail, String networkName, String info) {

        if (matched == null) {

            Log.i("wordsearch", "mediation log: max: BAD LOGIC - adUnit match failed in tracking");
            return;
        }

        String placement = matched.getPlacement();

        if (isW2eInterstitial(matched) || isInterstitialNotVideo(matched)) {

            placement = "w2e";
        } else if (isRewardedEligible(matched)) {

            placement = "interstitial";
        }

        EventLogger.logEvent("ad_tracking_max", placement, action, app.getAppVersion(), detail, networkName, info,
                "", "");
    }

    /**
     * The current time from TimeUtil.now() goes in the detail field as text, so debug events for
     * the same unit can be ordered.
     */
    public void trackDebug(AdUnit matched, String action) {

        if (matched == null) {

            Log.i("wordsearch", "mediation log: max BAD LOGIC - adUnit match failed in tracking");
            return;
        }

        EventLogger.logEvent("debug", matched.getPlacement(), action, app.getAppVersion(),
                "" + TimeUtil.now(), matched.getSource(), matched.getName(), "", "");
    }

    public void setUserIdentifier(String userId) {

        AppLovinSdk.getInstance(app.getActivity()).setUserIdentifier(userId);
    }

    public void setTimeForNextInterstitial(String timeInSeconds) {

        MaxInterstitialAds.instance.setTimeForNextInterstitial(timeInSeconds);
    }

    /**
     * Skipped entirely unless memory tracking is configured on. Device fields are joined with "@"
     * as model@brand@sdk.
     */
    public void trackMemory() {

        if (!AdConfig.isMemoryTracking()) {

            return;
        }

        String deviceDetails = DeviceInfo.getModel(app.getActivity())
                + "@" + DeviceInfo.getBrand()
                + "@" + DeviceInfo.getSdkVersion();

        // Reports 1 in single-banner mode; with the multi-banner manager enabled it reports that
        // manager's banner count.
        String bannerCount = "1";

        if (bannerAds.isEnabled()) {

            bannerCount = "" + bannerAds.getBannerCount();
        }

        String airplaneMode = DeviceInfo.isAirplaneMode(app.getActivity())
                ? "airplane_mode_on"
                : "airplane_mode_off";

        String memoryDetails = DeviceInfo.getTotalMemory(app.getActivity())
                + "@" + DeviceInfo.getFreeStorage(app.getActivity())
                + "@" + airplaneMode;

        EventLogger.logEvent("ad_tracking_max", "memory_tracking", deviceDetails, bannerCount, "1", "3",
                memoryDetails, "", "");
    }

    /**
     * Builds a fresh merged map on each call, so later managers override earlier ones on duplicate
     * keys: banner entries win over interstitial entries, which win over rewarded ones. The result
     * is null for an unknown ID.
     */
    @Override
    public AdUnit getAdUnit(String adUnitId) {

        HashMap<String, AdUnit> available = new HashMap<>();

        available.putAll(RewardedAds.instance.getAdConfigs());
        available.putAll(MaxInterstitialAds.instance.getAdConfigs());

        if (bannerAds.isEnabled()) {

            // With the multi-banner manager enabled, the generic key "BANNER" is rewritten to that
            // manager's first key, "banner" plus "_0", giving "banner_0"; any other ID is looked
            // up unchanged.
            if (adUnitId.equals("BANNER")) {

                adUnitId = "BANNER".toLowerCase() + "_0";
            }

            available.putAll(bannerAds.getBannerAdUnits());
        } else {

            available.putAll(MaxBannerAd.instance.getAdUnits());
        }

        return available.get(adUnitId);
    }

    public void trackPuzzleClear(String adUnitId, String level, boolean cleared) {

        // Unknown IDs produce no event at all.
        AdUnit adCfg = getAdUnit(adUnitId);

        if (adCfg == null) {

            return;
        }

        // Stored CPM is multiplied by 1000 and printed with two decimals in US format; for example
        // a stored 0.0025 becomes "2.50", and cpmDetail then reads "2.50@" plus the unit's
        // timestamp.
        double revenue = adCfg.getCpm() * 1000;
        long timestamp = adCfg.getTimestamp();
        String cpmDetail = String.format(Locale.US, "%.2f", revenue) + "@" + timestamp;
        // Readiness goes through isAdReady, so banners always count as available and rewarded
        // units can count as available through the ProbabilityUtil fallback.
        String availability = isAdReady(adUnitId) ? "available" : "not_available";

        availability += cleared ? "@true" : "@false";
        // For example, availability reads "available@true@<now>" for a ready unit on a cleared puzzle.
        availability = availability + "@" + TimeUtil.now();

        EventLogger.logEvent("ad_tracking_max", adCfg.getPlacement(),
                "puzzle_clear", level, availability, cpmDetail, adCfg.getName(), "", "");
    }

    public void updateSessionData(MethodCall call) {

        // All three variant arguments must be present as integers: the cast unboxes the value, and
        // a missing key gives null, which throws NullPointerException here before any CPM update
        // runs.
        bannerVariant = (int) call.argument("bannerVariant");
        interstitialVariant = (int) call.argument("interstitialVariant");
        videoVariant = (int) call.argument("videoVariant");

        Log.d("wordsearch", "mediation log: max: updateSessionDataReceivedFromDart: "
                + bannerVariant + " " + interstitialVariant + " " + videoVariant);

        String requiredAdUnit;
        String cpmCeil;
        String cpmFloor;

        requiredAdUnit = call.argument("bannerAdUnit");
        cpmCeil = call.argument("bannerCPMCeil");
        cpmFloor = call.argument("bannerCPMFloor");

        // Banner CPMs are applied only when unit, ceiling and floor are all supplied; a partial
        // set leaves the earlier banner values unchanged.
        if (cpmCeil != null && cpmFloor != null && requiredAdUnit != null) {

            setBannerCpm(requiredAdUnit, cpmCeil, cpmFloor);
        }

        requiredAdUnit = call.argument("interstitialAdUnit");
        cpmCeil = call.argument("interstitialCPMCeil");
        cpmFloor = call.argument("interstitialCPMFloor");

        // The interstitial manager receives the whole MethodCall and reads its own arguments; the
        // three values here only gate whether that happens.
        if (requiredAdUnit != null && cpmCeil != null && cpmFloor != null) {

            setInterstitialCpm(call);
        }

        // The rewarded switch value is held in cpmCeil only to reuse the variable; both keys must
        // be present before RewardedAds reads the full call itself.
        cpmFloor = call.argument("rewardedVideoCPMFloor");
        cpmCeil = call.argument("rewardedVideoCPMFloorSwitch");

        if (cpmFloor != null && cpmCeil != null) {

            setRewardedVideoCpm(call);
        }

        // Retried after every session update, so loading can begin once the host allows it.
        loadAdsIfReady();
    }

    public void showMediationDebugger() {

        AppLovinSdk.getInstance(app.getActivity()).showMediationDebugger();
    }

    public void updateAdUnits(String configStr) {

        Log.d("wordsearch", "mediation log: max: updateAdUnits: " + configStr);

        // A null or literal "{}" payload is ignored, leaving all current unit settings as they
        // are.
        if (configStr == null || configStr.equals("{}")) {

            return;
        }

        try {

            JSONObject configJson = new JSONObject(configStr);
            // Iterates over the merged map from getAdUnitMap, so only units the managers already
            // hold can be updated; JSON keys with no matching unit are ignored here.
            HashMap<String, AdUnit> adUnits = getAdUnitMap();

            for (String adUnitId : adUnits.keySet()) {

                AdUnit adUnit = adUnits.get(adUnitId);
                // A unit missing from the JSON gets an empty section and is skipped by the check
                // below.
                String section = configJson.has(adUnitId) ? configJson.getString(adUnitId) : "";

                // Both the text "null" and the empty string count as no update for this unit.
                if (adUnit != null && !section.equals("null") && !section.equals("")) {

                    adUnit.update(section);
                    Log.i("wordsearch", "mediation max log: updated ad unit: "
                            + adUnit.getUpdateTag() + " " + adUnit.getName());

                    // Banner updates go to MaxBannerAd even when the multi-banner manager is
                    // enabled; that manager instead receives the whole JSON after the loop.
                    switch (adUnit.getType()) {

                        case 2:

                            MaxBannerAd.instance.onAdUnitUpdated(adUnit);
                            break;
                        case 3:

                            RewardedAds.instance.onAdUnitUpdated(adUnit);
                            break;
                        case 1:

                            MaxInterstitialAds.instance.registerAdConfig(adUnit);
                            break;
                        default:
                            break;
                    }
                }
            }

            if (bannerAds.isEnabled()) {

                bannerAds.updateFromJson(configJson);
            }
        } catch (Exception e) {

            e.printStackTrace();
            Log.i("wordsearch", "mediation log: max: updateAdUnits - Unable to parse as json - "
                    + configStr);
        }
    }

    /**
     * Unknown IDs are never ready. Readiness is asked of the manager that owns the unit type,
     * using the caller's ID.
     */
    public boolean isAdReady(String adUnitId) {

        AdUnit found = getAdUnit(adUnitId);

        if (found == null) {

            return false;
        }

        boolean isReady = false;

        switch (found.getType()) {

            case 1:

                isReady = MaxInterstitialAds.instance.isAdReady(adUnitId);
                break;
            case 3:

                // A rewarded unit also reports ready whenever ProbabilityUtil.chance() returns
                // true, even if the rewarded manager has no ad loaded.
                isReady = RewardedAds.instance.isAdReady(adUnitId) || ProbabilityUtil.chance();
                break;
            case 2:

                // Banners always report ready here; whether one can show is decided later in
                // showPlacement.
                isReady = true;
                break;
            default:
                break;
        }

        return isReady;
    }

    /**
     * Despite the name, no ad is hidden directly except rewarded ones. A banner outside slot 4 is
     * asked not to show (multi-banner) or reloaded (single banner), and an interstitial gets a
     * load-if-ready request.
     */
    public void hidePlacement(String adUnitId) {

        AdUnit adUnit = getAdUnit(adUnitId);

        if (adUnit == null) {

            return;
        }

        switch (adUnit.getType()) {

            case 2:

                // Slot-4 banners are left untouched; the same slot is excluded in canShowAdType,
                // showPlacement and hideBanner.
                if (adUnit.getSlot() != 4) {

                    if (bannerAds.isEnabled()) {

                        bannerAds.showBanner(adUnit.getName(), false);
                    } else {

                        MaxBannerAd.instance.loadBanner();
                    }
                }

                break;
            case 3:

                RewardedAds.instance.hideAd(adUnit);
                break;
            case 1:

                MaxInterstitialAds.instance.loadIfReady(adUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Takes IDs joined by ':', for example "INTERSTITIAL:VIDEO_1", checks them in order and stops
     * at the first ready one.
     */
    public boolean isAnyPlacementReady(String joinedPlacements) {

        boolean isReady = false;
        String[] placements = joinedPlacements.split(":");

        for (String adUnitId : placements) {

            if (isAdReady(adUnitId)) {

                isReady = true;
                break;
            }
        }

        if (isReady) {

            return true;
        }

        // With none ready, the result can still be true when ProbabilityUtil.chance() and
        // hasSelection both agree, matching the fallback in showFirstAvailable.
        if (ProbabilityUtil.chance() && ProbabilityUtil.hasSelection(placements)) {

            return true;
        }

        return false;
    }

    /**
     * Only interstitial and rewarded units are released; banners and unknown types are ignored.
     * adCfg must not be null, since getType() is called on it.
     */
    public void releaseAdUnit(AdUnit adCfg) {

        switch (adCfg.getType()) {

            case 1:
                MaxInterstitialAds.instance.releaseAdUnit(adCfg);
                break;
            case 3:
                RewardedAds.instance.releaseAdUnit(adCfg);
                break;
            default:
                break;
        }
    }

    public boolean handleMethodCall( MethodCall call) {

        // The action name comes from argument "a". Returning false for a missing or unrecognised
        // action tells the caller this mediator did not handle the call.
        String action = call.argument("a");

        if (action == null) {

            return false;
        } else switch (action) {

            case "setRewardedVideoPriceFloor":

                setRewardedVideoCpm(call);
                break;
            case "setMultipleBannersCachingData":

                setMultipleBannersCaching(call);
                break;
            case "newCPMCeilAfterBannerImpression":

                // Only the ceiling reaches a banner path; see updateCpmCeil.
                String newBannerCeil = call.argument("cpmCeil");
                String newBannerFloor = call.argument("cpmFloor");
                updateCpmCeil(newBannerCeil, newBannerFloor);
                break;
            case "setInterstitialCPMCeil":

                setInterstitialCpm(call);
                break;
            case "setTimeForNextInterstitial":

                String secondsTillInterstitialAllowed = call.argument("timeInSeconds");
                setTimeForNextInterstitial(secondsTillInterstitialAllowed);
                break;
            case "setBannerCPMCeil":

                String bannerAdUnit = call.argument("adUnit");
                String bannerCpmCeil = call.argument("cpmCeil");
                String bannerCpmFloor = call.argument("cpmFloor");
                setBannerCpm(bannerAdUnit, bannerCpmCeil, bannerCpmFloor);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Asks the owning manager whether an ad of this type can be shown in the slot; banner checks
     * may trigger a show or load attempt as a side effect. Slot-4 banners and unknown types return
     * false.
     */
    public boolean canShowAdType(int adType, int slot) {


        switch (adType) {

            case 2:

                if (slot != 4) {

                    if (bannerAds.isEnabled()) {

                        return bannerAds.showBanner("", false);
                    }

                    return MaxBannerAd.instance.loadBanner();
                }
                return false;
            case 1:

                return MaxInterstitialAds.instance.loadForType(slot);
            case 3:

                return RewardedAds.instance.loadForType(slot);
            default:
                return false;
        }
    }

    /**
     * Tries placements in array order, and the first one that is both ready and actually shown
     * ends the search. A ready placement whose show fails does not stop the loop.
     */
    public boolean showFirstAvailable(String[] placements, String source, String currentLevel, boolean setSession) {

        for (String adUnitId : placements) {

            if (isAdReady(adUnitId) && showPlacement(adUnitId, source, currentLevel, setSession)) {

                return true;
            }
        }

        // As a fallback, when ProbabilityUtil.chance() and hasSelection agree,
        // ProbabilityUtil.apply() runs and success is reported even though nothing was shown here.
        if (ProbabilityUtil.chance() && ProbabilityUtil.hasSelection(placements)) {

            ProbabilityUtil.apply();
            return true;
        }

        return false;
    }

    /**
     * Returns whether the owning manager showed the ad. For interstitial and rewarded units, a
     * successful show also sets the session flags that later decide callback routing.
     */
    public boolean showPlacement(
            String adUnitId,
            String source,
            String currentLevel,
            boolean setSession) {

        boolean isReady = false;
        AdUnit candidate = getAdUnit(adUnitId);

        if (candidate == null) {

            return false;
        }

        Log.d("wordsearch", "mediation log: max: multiple banners: showPlacement2: "
                + candidate.getConfig().toString());

        switch (candidate.getType()) {
            case 1:

                isReady = MaxInterstitialAds.instance.showInterstitial(adUnitId, source, currentLevel);

                // setSession distinguishes the two interstitial modes: a session show of
                // INTERSTITIAL enables w2e routing, while a non-session show of RV_BACKFILL
                // enables backfill routing. Any other ID sets no flag.
                if (setSession && isReady && adUnitId.equals("INTERSTITIAL")) {

                    MaxInterstitialAds.instance.setInterstitialEnabled(true);
                } else if (!setSession && isReady && adUnitId.equals("RV_BACKFILL")) {

                    MaxInterstitialAds.instance.setRvBackfillEnabled(true);
                }

                break;
            case 3:

                isReady = RewardedAds.instance.showAd(adUnitId, source, currentLevel);

                // A non-session rewarded show marks RewardedAds enabled, which makes
                // isRewardedEligible true and sends this unit's callbacks to the interstitial
                // manager.
                if (!setSession && isReady) {

                    RewardedAds.instance.setRewardedEnabled(true);
                }
            break;
            case 2:

                if (candidate.getSlot() != 4) {

                    if (bannerAds.isEnabled()) {

                        // The multi-banner path receives null for the placement, so the manager
                        // chooses which banner to show.
                        isReady = bannerAds.showBannerPlacement(null, source, currentLevel);
                    } else {

                        isReady = MaxBannerAd.instance.showBanner(source, currentLevel);
                    }
                }
                break;
            default:
                break;
        }

        return isReady;
    }

    public boolean hideBanner(String adUnitId, String source, String currentLevel) {

        AdUnit adUnit = getAdUnit(adUnitId);

        // An unknown ID still turns off the should-show flag on whichever banner path is active,
        // but reports false.
        if (adUnit == null) {

            if (bannerAds.isEnabled()) {

                bannerAds.setShouldShow(false);
            } else {

                MaxBannerAd.instance.setShouldShow(false);
            }

            return false;
        }

        Log.d("wordsearch",
                "mediation log: max: multiple banners: hidePlacement: " + adUnit.getConfig().toString());

        // The hide call runs only for a type-2 unit outside slot 4, because && stops at the first
        // false check; the result is that call's outcome.
        return adUnit.getType() == 2
                && adUnit.getSlot() != 4
                && (bannerAds.isEnabled()
                ? bannerAds.hideBannerAd(source, currentLevel)
                : MaxBannerAd.instance.hideBannerAd(source, currentLevel));
    }

    /**
     * Takes IDs joined by ':' and applies hidePlacement to each; unknown IDs are skipped inside
     * that method.
     */
    public void hidePlacements(String placements) {

        String[] placementArray = placements.split(":");

        for (String adUnitId : placementArray) {

            hidePlacement(adUnitId);
        }
    }

    public void grantConsent(boolean fromDart) {

        Log.d("wordsearch", "mediation log: max: consent: grant consent getting called on native");
        Log.i("wordsearch", "mediation log:  max: privacy: grant consent");

        EventLogger.logEvent("consent", "max_mediation", "true", "", "", "", "", "", "");
        // Consent is passed to the SDK privacy settings first, with do-not-sell cleared to match.
        AppLovinPrivacySettings.setHasUserConsent(true, app.getActivity());
        AppLovinPrivacySettings.setDoNotSell(false, app.getActivity());

        setConsentState(true);

        // Marks the consent decision as made and stores it, so initAdUnitsIfReady no longer needs
        // auto init to proceed.
        consentFlag = true;
        AdConfig.saveConsent(true);

        try {

            // The logged value is read back from the SDK, so the event shows what the SDK actually
            // holds; a failure here is only logged.
            EventLogger.logEvent("consent_sdk", "max_mediation",
                    "" + AppLovinPrivacySettings.hasUserConsent(app.getActivity()),
                    "", "", "", "", "", "");
        } catch (Exception e) {

            e.printStackTrace();
            ErrorLogger.log(e);
        }

        // Calls from Dart do not start units here; other callers try the guarded start at once.
        if (!fromDart) {

            initAdUnitsIfReady();
        }
    }

    /**
     * Mirrors grantConsent with consent false and do-not-sell true.
     */
    public void revokeConsent(boolean fromDart) {

        Log.i("wordsearch", "mediation log: max: privacy: revoke consent");
        EventLogger.logEvent("consent", "max_mediation", "false", "", "", "", "", "", "");
        AppLovinPrivacySettings.setHasUserConsent(false, app.getActivity());
        AppLovinPrivacySettings.setDoNotSell(true, app.getActivity());

        setConsentState(false);

        // Set to true here as in grantConsent, so after a revoke isConsentGiven returns true and
        // initAdUnitsIfReady can still proceed, with the SDK told the user did not consent.
        consentFlag = true;
        AdConfig.saveConsent(false);

        try {

            EventLogger.logEvent("consent_sdk", "max_mediation",
                    "" + AppLovinPrivacySettings.hasUserConsent(app.getActivity()),
                    "", "", "", "", "", "");
        } catch (Exception e) {

            e.printStackTrace();
            ErrorLogger.log(e);
        }

        if (!fromDart) {

            initAdUnitsIfReady();
        }
    }

    public void onAdClicked(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdClicked " + ad.getPlacement());
        // Callbacks carry the SDK's ad unit ID, so findAdUnit asks each manager instead of using
        // the key map in getAdUnit. An ad no manager knows ends the callback early, before any
        // routing.
        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (adUnit == null) {

            return;
        }

        // Click tracking covers interstitial and rewarded units only; the key reads
        // unitName@networkPlacement@ plus the waterfall name when there is one.
        switch (adUnit.getType()) {
            case 1:
            case 3: {

                String waterfallKey = adUnit.getName() + "@" + ad.getNetworkPlacement() + "@";

                if (ad.getWaterfall() != null) {

                    waterfallKey += ad.getWaterfall().getName();
                }

                trackAdEvent(
                        adUnit, "click",
                        ad.getAdReviewCreativeId(),
                        ad.getNetworkName(), waterfallKey);

                app.recordClick(adUnit);
            } break;
        }

        // Routing uses adTypeOf, which depends on which manager holds the ID, while the tracking
        // above used the unit's own type; the two can disagree.
        switch (adTypeOf(ad.getAdUnitId())) {

            case 1:

                // w2e and slot-3 non-video interstitials are handed to the rewarded manager, so
                // their clicks count as rewarded clicks.
                if (isW2eInterstitial(adUnit) || isInterstitialNotVideo(adUnit)) {

                    RewardedAds.instance.onAdClicked(ad);
                } else {

                    MaxInterstitialAds.instance.onAdClicked(ad);
                }
                break;
            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onAdClicked(ad);
                } else {

                    MaxBannerAd.instance.onAdClicked(ad);
                }
                break;
            case 3:

                // Rewarded-eligible units are handed the other way, to the interstitial manager.
                if (isRewardedEligible(adUnit)) {

                    MaxInterstitialAds.instance.onAdClicked(ad);
                } else {

                    RewardedAds.instance.onAdClicked(ad);
                }
                break;
            default:
                break;
        }
    }

    public void onAdDisplayed(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdDisplayed " + ad.getPlacement()
                + " " + ad.getNetworkName());

        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (adUnit == null) {

            return;
        }

        switch (adUnit.getType()) {
            case 1:
            case 3: {

                // The view detail joins the unit's attempt, network and creative values as
                // attempt@network@creative.
                String viewDetail = adUnit.getAttempt()
                        + "@" + adUnit.getNetwork()
                        + "@" + adUnit.getCreative();

                String waterfallKey = adUnit.getName() + "@" + ad.getNetworkPlacement() + "@";

                if (ad.getWaterfall() != null) {

                    waterfallKey += ad.getWaterfall().getName();
                }

                trackAdEvent(
                        adUnit, "view",
                        viewDetail,
                        ad.getNetworkName(), waterfallKey);

                // An extra view_retry success event is logged when either retry counter is above
                // zero; both are reset at the end of this callback, so the next view only reports
                // retries made after this one.
                if (app.getRetryCount() > 0 || app.getLoadRetries() > 0) {

                    trackAdEvent(
                            adUnit, "view_retry",
                            "success",
                            ad.getNetworkName(), waterfallKey);
                }

                // Recorded after the view events, so they carry the unit's attempt, network and
                // creative values from before this view is counted.
                adUnit.recordView();

                try {

                    // Looks the unit up again for creative tracking; a failure is logged and does
                    // not stop routing.
                    trackCreative(
                            findAdUnit(ad.getAdUnitId()),
                            ad.getAdReviewCreativeId(),
                            ad.getNetworkName(),
                            ad.getNetworkPlacement(), "",
                            "" + ad.getRevenue());
                } catch (Exception e) {

                    e.printStackTrace();
                    ErrorLogger.log(e);
                }
            } break;
        }

        // Banners have no case here, so banner display callbacks are not passed on by this method.
        switch (adTypeOf(ad.getAdUnitId())) {

            case 1:

                if (isW2eInterstitial(adUnit) || isInterstitialNotVideo(adUnit)) {

                    RewardedAds.instance.onAdDisplayed(ad);
                    // Interstitials acting as rewarded ads get no started callback of their own,
                    // so one is raised here right after the display.
                    RewardedAds.instance.onRewardedVideoStarted(ad);
                } else {

                    MaxInterstitialAds.instance.onAdDisplayed(ad);
                }
                break;
            case 3:

                if (isRewardedEligible(adUnit)) {

                    MaxInterstitialAds.instance.onAdDisplayed(ad);
                } else {

                    RewardedAds.instance.onAdDisplayed(ad);
                }
                break;
            default:
                break;
        }

        // Counters are reset after routing, so the retry checks above saw the values from before
        // this view.
        app.setRetryCount(0);
        app.setLoadRetries(0);
    }

    public void onAdDisplayFailed(MaxAd ad, MaxError errorCode) {

        Log.d("wordsearch", "mediation log: max: onAdDisplayFailed " + ad.getPlacement());
        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (adUnit == null) {

            return;
        }

        switch (adUnit.getType()) {
            case 1:
            case 3: {

                // Error metadata is the network name plus "@" when known, then the error text cut
                // to at most 50 characters; for example a 120-character error keeps only its first
                // 50.
                String adMeta = ad.getNetworkName() != null ? ad.getNetworkName() + "@" : "";
                String errorText = errorCode.toString();

                adMeta += errorText.substring(0, Math.min(50, errorText.length()));

                // Unlike the view and click keys, this key has no network placement, only
                // unitName@ plus the waterfall name.
                String waterfallKey = adUnit.getName() + "@";

                if (ad.getWaterfall() != null) {

                    waterfallKey += ad.getWaterfall().getName();
                }

                trackAdEvent(adUnit, "view_fail", adUnit.getAttempt() + "", adMeta, waterfallKey);

                if (app.getRetryCount() > 0 || app.getLoadRetries() > 0) {

                    trackAdEvent(
                            adUnit, "view_retry",
                            "fail",
                            ad.getNetworkName(), waterfallKey);
                }
            } break;
        }

        // Routing must happen before resetAdFlags below, because the w2e and rewarded-eligible
        // checks read the very flags that call clears.
        switch (adTypeOf(ad.getAdUnitId())) {

            case 1:

                if (isW2eInterstitial(adUnit) || isInterstitialNotVideo(adUnit)) {

                    RewardedAds.instance.onAdDisplayFailed(ad, errorCode);
                } else {

                    MaxInterstitialAds.instance.onAdDisplayFailed(ad, errorCode);
                }
                break;
            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onAdDisplayFailed(ad, errorCode);
                } else {

                    MaxBannerAd.instance.onAdDisplayFailed(ad, errorCode);
                }
                break;
            case 3:

                if (isRewardedEligible(adUnit)) {

                    MaxInterstitialAds.instance.onAdDisplayFailed(ad, errorCode);
                } else {

                    RewardedAds.instance.onAdDisplayFailed(ad, errorCode);
                }
                break;
            default:
                break;
        }

        // After any display failure every session flag is cleared and the unit is released, so the
        // next show starts from native routing.
        resetAdFlags();
        releaseAdUnit(adUnit);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdLoaded "
                + ad.getPlacement() + " " + ad.getNetworkName());

        // Detailed logging only; any exception while building these events is logged so the
        // routing below still runs.
        if (AdConfig.isDetailedLogging()) {

            try {

                StringBuilder networkResponses = new StringBuilder();
                long latencyMillis = -1;

                // Each network adds name@placement_id@latency@loadStateOrdinal# with latency in
                // seconds to five places; for example 1234 ms prints as "1.23400".
                for (MaxNetworkResponseInfo info : ad.getWaterfall().getNetworkResponses()) {

                    networkResponses.append(info.getMediatedNetwork().getName());
                    networkResponses.append("@");
                    networkResponses.append(info.getCredentials().getString("placement_id"));
                    networkResponses.append("@");
                    networkResponses.append(String.format(Locale.US,"%.5f",
                            (double) info.getLatencyMillis() / (double) 1000));
                    networkResponses.append("@");
                    networkResponses.append(info.getAdLoadState().ordinal());
                    networkResponses.append("#");

                    // The walk stops at the first network that loaded an ad and keeps its latency,
                    // so later networks are not listed. If none loaded, the winner latency stays
                    // -1 and prints as "-0.00100".
                    if (info.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {

                        latencyMillis = info.getLatencyMillis();
                        break;
                    }
                }

                // The first event summarises the waterfall (type@name, test name, total latency,
                // winning network@placement, winner latency); the second carries the per-network
                // list.
                EventLogger.logEventDetailed(
                        "ad_tracking_max_l",
                        adTypeName(ad.getAdUnitId()) + "@" + ad.getWaterfall().getName(),
                        ad.getWaterfall().getTestName(),
                        "" + String.format(Locale.US,"%.5f", (double) ad.getWaterfall().getLatencyMillis() / (double) 1000),
                        ad.getNetworkName() + "@" + ad.getNetworkPlacement(),
                        "" + String.format(Locale.US,"%.5f",(double) latencyMillis / (double) 1000),
                        ad.getAdUnitId(), "", "");

                EventLogger.logEventDetailed("ad_tracking_max_l",
                        adTypeName(ad.getAdUnitId()) + "@" + ad.getWaterfall().getName(),
                        networkResponses.toString(), "", "", "",
                        ad.getAdUnitId(), "", "");
            } catch (Exception e) {

                ErrorLogger.log(e);
            }
        }

        // Load results go to the owning manager by adTypeOf with no w2e or backfill rerouting,
        // unlike the display, click and hide callbacks.
        switch (adTypeOf(ad.getAdUnitId())) {
            case 1:

                MaxInterstitialAds.instance.onAdLoaded(ad);
                break;
            case 3:

                RewardedAds.instance.onAdLoaded(ad);
                break;
            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onBannerLoaded(ad);
                } else {

                    MaxBannerAd.instance.onBannerLoaded(ad);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {

        Log.d("wordsearch", "mediation log: max: onAdLoadFailed " + adUnitId + ", " + maxError.getMessage());

        // A failure can come without a waterfall, so detailed logging needs one to be present.
        if (AdConfig.isDetailedLogging() && maxError.getWaterfall() != null) {

            try {

                StringBuilder networkResponses = new StringBuilder();

                // Lists every network response; unlike onAdLoaded there is no winning network, so
                // the summary below logs an empty winner and "-1" latency.
                for (MaxNetworkResponseInfo info : maxError.getWaterfall().getNetworkResponses()) {

                    networkResponses.append(info.getMediatedNetwork().getName());
                    networkResponses.append("@");
                    networkResponses.append(info.getCredentials().getString("placement_id"));
                    networkResponses.append("@");
                    networkResponses.append(String.format(Locale.US,"%.5f",(double) info.getLatencyMillis() / (double) 1000));
                    networkResponses.append("@");
                    networkResponses.append(info.getAdLoadState().ordinal());
                    networkResponses.append("#");
                }

                EventLogger.logEventDetailed("ad_tracking_max_l",
                        adTypeName(adUnitId) + "@" + maxError.getWaterfall().getName(),
                        maxError.getWaterfall().getTestName(),
                        "" + String.format(Locale.US,"%.5f",(double) maxError.getWaterfall().getLatencyMillis() / (double) 1000),
                        "", "-1",
                        adUnitId, "", "");

                EventLogger.logEventDetailed("ad_tracking_max_l", adTypeName(adUnitId)
                        + "@" + maxError.getWaterfall().getName(),
                        networkResponses.toString(), "", "", "",
                        adUnitId, "", "");
            } catch (Exception e) {

                ErrorLogger.log(e);
            }
        }

        // Failures are routed by adTypeOf the same way as successful loads.
        int adType = adTypeOf(adUnitId);

        switch (adType) {

            case 1:

                MaxInterstitialAds.instance.onAdLoadFailed(adUnitId, maxError);
                break;
            case 3:

                RewardedAds.instance.onAdLoadFailed(adUnitId, maxError);
                break;
            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onAdLoadFailed(adUnitId, maxError);
                } else {

                    MaxBannerAd.instance.onAdLoadFailed(adUnitId, maxError);
                }
                break;
            default:
                break;
        }
    }

    public void onAdHidden(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdHidden " + ad.getPlacement());

        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (adUnit == null) {

            return;
        }

        // Close events are tracked for interstitial and rewarded units with key
        // unitName@networkPlacement.
        switch (adUnit.getType()) {

            case 1:
            case 3:

                String unitKey = adUnit.getName() + "@" + ad.getNetworkPlacement();

                trackAdEvent(
                        adUnit, "close",
                        ad.getAdReviewCreativeId(),
                        ad.getNetworkName(), unitKey);
                break;
            default:
                break;
        }

        switch (adTypeOf(ad.getAdUnitId())) {

            case 1:

                if (isW2eInterstitial(adUnit) || isInterstitialNotVideo(adUnit)) {

                    // An interstitial running as a rewarded ad is closed on the rewarded manager
                    // in the order completed, rewarded with a null reward, hidden, so the reward
                    // step runs before the hide step.
                    RewardedAds.instance.onRewardedVideoCompleted(ad);
                    RewardedAds.instance.onUserRewarded(ad, null);
                    RewardedAds.instance.onAdHidden(ad);
                } else {

                    MaxInterstitialAds.instance.onAdHidden(ad);
                }
                break;
            case 3:

                if (isRewardedEligible(adUnit)) {

                    MaxInterstitialAds.instance.onAdHidden(ad);
                } else {

                    RewardedAds.instance.onAdHidden(ad);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs creative details with source "onCreativeIdGenerated"; an unknown ad is only logged by
     * trackCreative.
     */
    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {

        Log.i("wordsearch", "mediation log: max: onCreativeIdGenerated " + creativeId);

        trackCreative(
                findAdUnit(ad.getAdUnitId()),
                ad.getAdReviewCreativeId(),
                ad.getNetworkName(),
                ad.getNetworkPlacement(), "onCreativeIdGenerated",
                "" + ad.getRevenue());
    }

    /**
     * Only banners and rewarded ads receive expand events; interstitial IDs are ignored.
     */
    @Override
    public void onAdExpanded(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdExpanded " + ad.getPlacement());

        switch (adTypeOf(ad.getAdUnitId())) {

            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onAdExpanded(ad);
                } else {

                    MaxBannerAd.instance.onAdExpanded(ad);
                }
                break;
            case 3:

                RewardedAds.instance.onAdExpanded(ad);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors onAdExpanded for collapse events.
     */
    @Override
    public void onAdCollapsed(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onAdCollapsed " + ad.getPlacement());

        switch (adTypeOf(ad.getAdUnitId())) {

            case 2:

                if (bannerAds.isEnabled()) {

                    bannerAds.onAdCollapsed(ad);
                } else {

                    MaxBannerAd.instance.onAdCollapsed(ad);
                }
                break;
            case 3:

                RewardedAds.instance.onAdCollapsed(ad);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        String eCpm = "";

        if (ad != null) {

            try {

                // Reads the SDK's encrypted CPM value; if the lookup throws, eCpm stays empty and
                // plain revenue is used.
                eCpm = ad.getAdValue("encrypted_cpm", "");
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // Set when no encrypted CPM is available and the plain revenue was reported instead.
        int plainRevenueUsed = 0;

        try {

            String reportedRevenue = "";

            if (!eCpm.equals("")) {

                reportedRevenue = "" + eCpm;
            } else if (ad != null){

                plainRevenueUsed = 1;
                reportedRevenue = "" + ad.getRevenue();
            }

            // A null ad stops the method here, before any of the blocks below that call methods on
            // it.
            if (ad == null) {

                return;
            }

            // The label is network name "." app version, with ".w2e" added for interstitial
            // placements and ".inter" for backfill or rewarded placements; both can be added.
            String networkLabel = ad.getNetworkName() + "." + app.getAppVersion();

            if (ad.getPlacement() != null
                    && MaxInterstitialAds.instance.isInterstitialPlacement(ad)) {

                networkLabel += ".w2e";
            }

            if (ad.getPlacement() != null && (MaxInterstitialAds.instance
                    .isRvBackfillPlacement(ad) || RewardedAds.instance.isRewardedPlacement(ad))) {

                networkLabel += ".inter";
            }

            // Reports the encrypted CPM when present, otherwise the plain revenue.
            EventLogger.logEvent("max_ilrd", ad.getNetworkPlacement(),
                    ad.getPlacement(),
                    ad.getAdUnitId(),
                    networkLabel, ad.getAdReviewCreativeId(),
                    reportedRevenue, "", "");

            // An ad without a placement has no caching CPM to report.
            if (ad.getPlacement() != null
                    && !ad.getPlacement().equals("BANNER")
                    && (app.isRvBackfillEnabled() || app.isW2eEnabled())
                    && (!bannerAds.isEnabled()
                        || !ad.getPlacement().startsWith("BANNER".toLowerCase()))) {

                reportViewCachingCpm(ad);
            }

            // Revenue is printed with twelve decimals, so small values stay readable; for example
            // 0.000123 becomes "0.000123000000".
            Formatter formatter = new Formatter();
            String revenueText;

            formatter.format("%.12f", ad.getRevenue());
            revenueText = formatter.toString();
            formatter.close();

            AdConfig.logImpression(ad.getNetworkPlacement(), ad.getPlacement(), ad.getAdUnitId(),
                    ad.getNetworkName() + "." + app.getAppVersion(), "" + revenueText, ad.getFormat().getLabel());
        } catch (Exception e) {

            // Any failure in this block returns early, so neither the impression event nor the
            // analytics event below is sent.
            e.printStackTrace();
            return;
        }

        // The impression event below is sent only when plain revenue was reported, that is, when
        // no encrypted CPM was available.
        if (plainRevenueUsed != 0) {

            try {
                String placement = ad.getPlacement();

                if (placement != null) {

                    // In multi-banner mode, names like "banner_0" are reported as "BANNER" so
                    // every banner shares one placement type.
                    if (bannerAds.isEnabled()
                            && placement.startsWith("BANNER".toLowerCase())) {
                        placement = "BANNER";
                    }

                    JSONObject impressionInfo = new JSONObject();
                    impressionInfo.put("placementType", placement);
                    impressionInfo.put("revenue", ad.getRevenue());
                    Log.d("wordsearch", "mediation log: max: revenue and placement " + ad.getRevenue() + " " + placement);
                    // This check reads the raw placement, not the rewritten one. INTERSTITIAL
                    // counts only while the interstitial flag is on, and for matching placements
                    // the highest stored CPM among INTERSTITIAL, VIDEO_2 and RV_BACKFILL is scaled
                    // by 1000.
                    if ((ad.getPlacement().equals("INTERSTITIAL") && MaxInterstitialAds.instance.isInterstitialEnabled())
                        || ad.getPlacement().equals("VIDEO_1")
                        || ad.getPlacement().equals("VIDEO_2")
                        || ad.getPlacement().equals("RV_BACKFILL"))
                    {
                        double maxCpm = Math.max(app.getAdUnit("INTERSTITIAL").getCpm(),
                            Math.max(app.getAdUnit("VIDEO_2").getCpm(),
                                app.getAdUnit("RV_BACKFILL").getCpm()));
                        impressionInfo.put("maxCpm", maxCpm * 1000);
                    }

                    // Only the five known placements get a slot type; any other placement keeps -1
                    // and no impression event is sent.
                    int slotType = -1;

                    switch (placement) {
                        case "INTERSTITIAL":
                            slotType = 3;
                            break;
                        case "VIDEO_1":
                            slotType = 1;
                            break;
                        case "VIDEO_2":
                            slotType = 2;
                            break;
                        case "BANNER":
                            slotType = 0;
                            break;
                        case "RV_BACKFILL":
                            slotType = 4;
                            break;
                    }

                    if (slotType == 0 || slotType == 1
                            || slotType == 2
                            || slotType == 3
                            || slotType == 4) {

                        // The impression info travels as a JSON string inside the event, together
                        // with the configured mediation type.
                        JSONObject data = createEvent("onImpressionReceived", null);

                        try {
                            data.put("impressionInfo", impressionInfo.toString());
                            data.put("mediationType", AdConfig.getMediationType());
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                        TrackingSender.send(data.toString(), false);
                    }
                }

            } catch (Exception e) {

                ErrorLogger.log(e);
            }
        }

        try {

            // The analytics event is always sent for a non-null ad; currency and precision are
            // sent as empty strings.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(app.getActivity());
            Bundle bundle = new Bundle();
            bundle.putString("adunit_id", ad.getAdUnitId());
            bundle.putString("adunit_name", ad.getPlacement());
            bundle.putString("publisher_revenue", "" + ad.getRevenue());
            bundle.putString("currency", "");
            bundle.putString("network_name", ad.getNetworkName());
            bundle.putString("precision", "");
            firebaseAnalytics.logEvent("ad_impression_shown", bundle);

            Log.d("wordsearch", "mediation log: max: impression data received: " +
                    ad.getNetworkName() + " - " + ad.getAdUnitId() + " - " +
                    ad.getAdReviewCreativeId() + " - " + ad.getRevenue() + " - " +
                    ad.getNetworkPlacement() + " - " + ad.getPlacement() + " - " +
                    app.getAppVersion());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Rewarded-eligible units are running through the interstitial manager, so their reward
     * callbacks are dropped here; all other units, including unknown ones, go to RewardedAds.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {

        Log.d("wordsearch", "mediation log: max: onUserRewarded " + ad.getPlacement());

        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (!isRewardedEligible(adUnit)) {

            RewardedAds.instance.onUserRewarded(ad, reward);
        }
    }

    /**
     * Uses the same rewarded-eligible filter as onUserRewarded.
     */
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onRewardedVideoStarted " + ad.getPlacement());

        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (!isRewardedEligible(adUnit)) {

            RewardedAds.instance.onRewardedVideoStarted(ad);
        }
    }

    /**
     * Uses the same rewarded-eligible filter as onUserRewarded.
     */
    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

        Log.d("wordsearch", "mediation log: max: onRewardedVideoCompleted " + ad.getPlacement());

        AdUnit adUnit = findAdUnit(ad.getAdUnitId());

        if (!isRewardedEligible(adUnit)) {

            RewardedAds.instance.onRewardedVideoCompleted(ad);
        }
    }

    /**
     * Searches the managers in a fixed order, rewarded, interstitial, then the active banner path,
     * and returns the first match or null.
     */
    public AdUnit findAdUnit(String adUnitId) {

        AdUnit adUnit = RewardedAds.instance.findAdUnit(adUnitId);

        if (adUnit == null) {

            adUnit = MaxInterstitialAds.instance.findAdUnit(adUnitId);
            if (adUnit == null) {

                if (bannerAds.isEnabled()) {

                    adUnit = bannerAds.getAdUnitLookup().find(adUnitId);
                } else {

                    adUnit = MaxBannerAd.instance.findAdUnit(adUnitId);
                }
            }
        }

        return adUnit;
    }

    /**
     * Same merge and overriding order as getAdUnit, but without the "BANNER" key rewrite;
     * updateAdUnits uses it to list the units it can update.
     */
    public HashMap<String, AdUnit> getAdUnitMap() {

        HashMap<String, AdUnit> source = new HashMap<>();

        source.putAll(RewardedAds.instance.getAdConfigs());
        source.putAll(MaxInterstitialAds.instance.getAdConfigs());

        if (bannerAds.isEnabled()) {

            source.putAll(bannerAds.getBannerAdUnits());
        } else {

            source.putAll(MaxBannerAd.instance.getAdUnits());
        }

        return source;
    }

    /**
     * The ID must resolve through getAdUnit, because its slot is read without a null check.
     * INTERSTITIAL and RV_BACKFILL are checked by the interstitial manager and every other ID by
     * the rewarded manager.
     */
    public boolean canAdUnitReward(String adUnitId) {

        AdUnit adCfg = getAdUnit(adUnitId);

        if (adUnitId.equals("INTERSTITIAL") || adUnitId.equals("RV_BACKFILL")) {

            return MaxInterstitialAds.instance.loadForType(adCfg.getSlot());
        }

        return RewardedAds.instance.loadForType(adCfg.getSlot());
    }

    public void trackSound(String placement, String source) {

        // Logs the current device volume with the placement and source only when sound tracking is
        // configured on.
        if (AdConfig.isSoundTracking()) {

            EventLogger.logEvent("ad_tracking_max", placement, "sound_tracking", source,
                    "" + DeviceInfo.getVolume(app.getActivity()), "", "", "", "");
        }
    }

    /**
     * Maps the adTypeOf code to a label used in detailed load logs; since adTypeOf never returns
     * another code, the empty default is not reached.
     */
    private String adTypeName(String adUnitId) {

        switch (adTypeOf(adUnitId)) {
            case 2:

                return "BANNER";
            case 1:

                return "INTERSTITIAL";
            case 3:

                return "REWARDED";
            default:
                return "";
        }
    }

    private void reportViewCachingCpm(MaxAd currentAd) {

        String requiredAdUnit = currentAd.getPlacement();
        // The placement being reported uses this ad's live revenue; the other three use their
        // stored CPM. Each is scaled by 1000, so a revenue of 0.004 prints as "4.00".
        double cpmInter = requiredAdUnit.equals("INTERSTITIAL")
                ? currentAd.getRevenue() :
                app.getAdUnit("INTERSTITIAL").getCpm();

        cpmInter = cpmInter * 1000;

        double cpmRv = requiredAdUnit.equals("VIDEO_1")
                ? currentAd.getRevenue()
                : app.getAdUnit("VIDEO_1").getCpm();

        cpmRv = cpmRv * 1000;

        double cpmRvW2e = requiredAdUnit.equals("VIDEO_2")
                ? currentAd.getRevenue()
                : app.getAdUnit("VIDEO_2").getCpm();

        cpmRvW2e = cpmRvW2e * 1000;

        double cpmRvBack = requiredAdUnit.equals("RV_BACKFILL")
                ? currentAd.getRevenue()
                : app.getAdUnit("RV_BACKFILL").getCpm();

        cpmRvBack = cpmRvBack * 1000;

        String data = String.format(Locale.US, "%.2f", cpmInter)
                + "@" + String.format(Locale.US,"%.2f", cpmRv)
                + "@" + String.format(Locale.US,"%.2f", cpmRvW2e)
                + "@" + String.format(Locale.US,"%.2f", cpmRvBack);

        // The key joins the ad unit ID, network placement and waterfall name with "@".
        String waterfallKey = "" + currentAd.getAdUnitId()
                + "@" + currentAd.getNetworkPlacement()
                + "@" + currentAd.getWaterfall().getName();

        // The four values follow the order of the label, INTERSTITIAL@VIDEO_1@VIDEO_2@RV_BACKFILL.
        // getWaterfall() is not null-checked when building waterfallKey.
        EventLogger.logEvent("ad_tracking_max", requiredAdUnit,
                "view_caching_cpm", app.getAppVersion(),
                "INTERSTITIAL@VIDEO_1@VIDEO_2@RV_BACKFILL", data, waterfallKey,
                "", "");
    }

}
