/*
 * Keeps one AppLovin MAX interstitial ad per configured placement name, loads and shows them, and
 * reports their lifecycle to analytics. Placements are first stored by name through addPlacement;
 * init then builds one ad object per unit, maps each ad unit id back to its name and starts a load
 * of every type. releaseAdUnit counts a load against the unit's type and posts it to the UI
 * thread, where loadAdOnUi issues the request; the load, failure, display and hide callbacks below
 * map the ad unit id back to its config, decrement that count and track events, and failed loads
 * retry with exponential backoff. A ceiling and floor CPM received from Flutter apply to the
 * "INTERSTITIAL" placement, and when a loaded ad there pays below the floor it is destroyed and
 * reloaded, within a cap and a time window. All state is static, so every instance shares it.
 */
package ads.max;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import io.flutter.plugin.common.MethodCall;

import ads.applovin.MaxMediator;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import in.mellavo.common.EventLogger;

import adunits.AdUnit;

import util.ErrorLogger;

import util.TimeUtil;

import adconfig.AdConfig;

public class MaxInterstitialAds extends MaxMediator {

    public static MaxInterstitialAds instance = new MaxInterstitialAds();
    /**
     * Size of loadingCounts, which is indexed directly by ad type; loadIfReady accepts only types
     * 1 to totalTypes - 1, while type 0 means "every unit" in loadForType and loadAllForType.
     */
    private static final int totalTypes = 4;
    private static boolean initialized = false;
    /**
     * In-flight load count per ad type, raised in releaseAdUnit and lowered in onAdLoaded and
     * onAdLoadFailed; a nonzero slot blocks new batch loads of that type.
     */
    private static final int[] loadingCounts = new int[totalTypes];
    private static boolean displayed = false;
    private static boolean interstitialEnabled = false;
    private static boolean rvBackfillEnabled = false;
    /**
     * Ad unit id to ad object; createAd replaces the entry, so every lookup sees the newest
     * object.
     */
    private static final HashMap<String, MaxInterstitialAd> adsByUnitId = new HashMap<>();
    /**
     * Placement name to a flag that makes loadAdOnUi rebuild the ad before loading; createAd
     * resets it to false.
     */
    private static final HashMap<String, Boolean> reloadFlags = new HashMap<>();
    /**
     * Ad unit id to placement name, filled only by init and registerAdConfig, and used to map SDK
     * callbacks back to their config.
     */
    private static final HashMap<String, String> nameByAdUnit = new HashMap<>();
    private static final HashMap<String, AdUnit> adConfigsByName = new HashMap<>();
    /**
     * Ceiling and floor last applied by setPriceFloor, kept as strings; while floorCpm is empty,
     * onAdLoaded skips the price check and the below-floor reload.
     */
    private static String ceilCpm = "";
    private static String floorCpm = "";
    /**
     * Price values that could not be applied yet because the matching ad did not exist; loadAdOnUi
     * tries them again before each load.
     */
    private static String pendingAdUnit = "";
    private static String pendingCeil = "";
    private static String pendingFloor = "";
    /**
     * Raw strings from Flutter, parsed to int in onAdLoaded on each price check.
     */
    private static String timeLimitForReload = "";
    private static String reloadCap = "";
    /**
     * Deadline compared against TimeUtil.now(); onAdLoaded reloads below-floor ads only while more
     * than timeLimitForReload remains before it.
     */
    private static long reloadDeadline = 0;
    /**
     * Below-floor reloads since the last display or deadline update; capped by reloadCap.
     */
    private static int reloadCount = 0;
    /**
     * These counters start at -1 so the first event calls trackMemory; afterwards it runs again
     * once a counter exceeds host.getShowLimit(). With a limit of 3 the calls land on events 1, 5,
     * 9 and so on.
     */
    private static int loadCounter = -1;
    private static int showCounter = -1;
    private static int hideCounter = -1;

    /**
     * Resolves placement name to config, then config to ad object by its ad unit id; null when
     * either lookup misses.
     */
    private MaxInterstitialAd findAd(String placement) {
        try {
            AdUnit adUnit = adConfigsByName.get(placement);
            if (adUnit == null) return null;
            return adsByUnitId.get(adUnit.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sum of in-flight loads across all types, used to refuse a type-0 load while anything is
     * loading.
     */
    private int totalLoading() {
        int loadCount = 0;
        for (int i : loadingCounts) loadCount += i;
        return loadCount;
    }

    /**
     * Builds a fresh ad bound to the host activity with the shared MaxMediator listeners and
     * overwrites the map entry; resetInterstitial and the below-floor reload destroy the old
     * object before calling this.
     */
    private void createAd(AdUnit adUnit) {
        MaxInterstitialAd interstitial = new MaxInterstitialAd(adUnit.getAdUnitId(), host.getActivity());
        interstitial.setRevenueListener(MaxMediator.instance);
        interstitial.setListener(MaxMediator.instance);
        interstitial.setAdReviewListener(MaxMediator.instance);
        adsByUnitId.put(adUnit.getAdUnitId(), interstitial);
        reloadFlags.put(adUnit.getName(), false);
    }

    /**
     * Runs on the UI thread, posted by releaseAdUnit after the in-flight count was raised.
     */
    private void loadAdOnUi(AdUnit adUnit) {
        //noinspection ConstantConditions
        if (reloadFlags.containsKey(adUnit.getName()) && reloadFlags.get(adUnit.getName())) {
            // Rebuild the ad when this unit's reload flag is set, so the load targets a new
            // object.
            createAd(adUnit);
        }
        // Retries a parked ceiling and floor now that the ad may exist; on success setPriceFloor
        // clears the pending values, so this runs only until one attempt matches.
        if (!pendingCeil.equals("") && !pendingFloor.equals("")) {
            setPriceFloor("INTERSTITIAL", pendingAdUnit, pendingCeil, pendingFloor);
        }
        MaxInterstitialAd interstitial = adsByUnitId.get(adUnit.getAdUnitId());
        if (interstitial == null) return;
        adUnit.markRequested();

        // Type 1 units go through adCallbacks.handleAd when the ad loader is both ready and
        // enabled; every other case calls loadAd directly.
        if (adLoader.isLoaderReady() && adUnit.getType() == 1 && adLoader.isLoaderEnabled()) {
            adCallbacks.handleAd(interstitial);
        } else {
            interstitial.loadAd();
        }
        Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": request interstitial");
        adUnit.markRequestLogged();
        trackAdView(adUnit, "request", adUnit.getRequestId() + "", "");
    }

    private static void showAd(MaxInterstitialAd interstitial, String placement) {
        interstitial.showAd(placement);
    }

    /**
     * Does nothing unless ad unit id, ceiling and floor are all non-empty. The values apply only
     * when the placement's ad exists and has that same ad unit id; otherwise they are parked as
     * pending and retried on the next load.
     */
    private void setPriceFloor(String placement, String adUnitId, String ceilCPM, String floorCPM) {
        if (adUnitId == null || adUnitId.equals("") || ceilCPM == null || ceilCPM.equals("") || floorCPM == null || floorCPM.equals("")) {
            return;
        }
        MaxInterstitialAd interstitialAd = findAd(placement);
        if (interstitialAd != null) {
            if (interstitialAd.getAdUnitId().equals(adUnitId)) {
                Log.d("wordsearch", "mediation log: max: PCFIT: actual setInterstitialPriceCeilingCPM " + adUnitId + " " + ceilCPM);
                // Only the ceiling reaches the ad, as an extra parameter under a fixed key; the
                // floor is only stored for the reload check in onAdLoaded.
                interstitialAd.setExtraParameter("mCv4b", ceilCPM);

                ceilCpm = ceilCPM;
                floorCpm = floorCPM;
                pendingAdUnit = pendingCeil = pendingFloor = "";
            } else {
                pendingAdUnit = adUnitId;
                pendingCeil = ceilCPM;
                pendingFloor = floorCPM;
            }
        } else {
            pendingAdUnit = adUnitId;
            pendingCeil = ceilCPM;
            pendingFloor = floorCPM;
        }
    }

    @Override
    public void setTimeForNextInterstitial(String reloadTime) {
        reloadCount = 0;
        // Starts a new window for below-floor reloads; a string that is not a whole number throws
        // NumberFormatException.
        reloadDeadline = Long.parseLong(reloadTime);
    }

    public HashMap<String, AdUnit> getAdConfigs() {
        return adConfigsByName;
    }

    /**
     * Reads the price arguments from the Flutter call; updateAdUnit is only logged. The reload
     * time limit and cap are stored even when the price arguments are empty and nothing gets
     * applied.
     */
    public void setInterstitialCpm(MethodCall call) {
        String interstitialAdUnit = call.argument("interstitialAdUnit");
        String interstitialCPMCeil = call.argument("interstitialCPMCeil");
        String interstitialCPMFloor = call.argument("interstitialCPMFloor");
        String updateAdUnit = call.argument("updateAdUnit");

        timeLimitForReload = call.argument("timeLimitForAdReload");
        reloadCap = call.argument("reloadCapPerImpression");
        Log.d("wordsearch", "mediation log: max: PCFIT: setInterstitialPriceCeilingCPM " + interstitialAdUnit + " | ceil: " + interstitialCPMCeil + " | floor: " + interstitialCPMFloor +
            " | updateAdUnit: " + updateAdUnit + " | timeLimitForAdReload: " + timeLimitForReload);
        setPriceFloor("INTERSTITIAL", interstitialAdUnit, interstitialCPMCeil, interstitialCPMFloor);
    }

    /**
     * Type 0 is refused while any type is loading; any other type is refused only while its own
     * slot is busy. true means the batch started, though releaseAdUnit may still skip units whose
     * ad is already ready.
     */
    public boolean loadForType(int declaredLoadType) {
        int alreadyInProgress = totalLoading();
        if (declaredLoadType == 0 && alreadyInProgress > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: load already in progress:" + alreadyInProgress);
            return false;
        } else if (loadingCounts[declaredLoadType] > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: load already in progress - for psAdType:" + declaredLoadType + " - " + loadingCounts[declaredLoadType]);
            return false;
        }
        loadAllForType(declaredLoadType);
        return true;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isRvBackfillEnabled() {
        return rvBackfillEnabled;
    }

    /**
     * True only when the placement matches and its enable flag is set; showInterstitial clears
     * both flags before every show.
     */
    public boolean isRvBackfillPlacement(MaxAd ad) {
        return (ad.getPlacement().equals("RV_BACKFILL") && isRvBackfillEnabled());
    }

    public boolean isInterstitialPlacement(MaxAd ad) {
        return (ad.getPlacement().equals("INTERSTITIAL") && isInterstitialEnabled());
    }

    @Override
    public boolean isAdReady(String name) {
        MaxInterstitialAd interstitialAd = findAd(name);
        if (interstitialAd != null) return interstitialAd.isReady();
        return false;
    }

    /**
     * Knows only ids added by init or registerAdConfig, not those merely passed to addPlacement.
     */
    public boolean hasAdUnit(String adUnitId) {
        return nameByAdUnit.containsKey(adUnitId);
    }

    @Override
    public void init() {
        for (Map.Entry<String, AdUnit> entry : adConfigsByName.entrySet()) {
            AdUnit adUnit = entry.getValue();
            createAd(adUnit);
            nameByAdUnit.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        initialized = true;
        EventLogger.log("ad_tracking_max", "interstitial_init", sessionId, "", "", "", "", "", "");
        loadForType(0);
    }

    public boolean isInterstitialEnabled() {
        return interstitialEnabled;
    }

    /**
     * With type 0 every unit is loaded; otherwise only units whose type matches. The guard checks
     * only the slot for loadType.
     */
    public void loadAllForType(int loadType) {
        if (loadingCounts[loadType] > 0) {
            Log.i("wordsearch", "mediation log: max: interstitial: in load fn - load already in progress:" + loadingCounts[loadType]);
            return;
        }
        for (Map.Entry<String, AdUnit> entry : adConfigsByName.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (loadType != 0 && adUnit.getType() != loadType) continue;
            releaseAdUnit(adUnit);
        }
    }

    /**
     * Loads one unit only for types 1 to 3, only after init, and only while no load of that type
     * is in flight; type 0 or 4 returns at once.
     */
    public void loadIfReady(AdUnit adUnit) {
        int adType = adUnit.getType();
        if ((adType <= 0) || (adType >= totalTypes)) return;
        if (!initialized) return;
        if (loadingCounts[adType] > 0) return;
        releaseAdUnit(adUnit);
    }

    /**
     * When the host enables reset and has a target, destroys and rebuilds the "INTERSTITIAL"
     * placement's ad, zeros its revenue and starts a fresh load.
     */
    public void resetInterstitial() {
        if (host.isResetEnabled() && host.hasResetTarget()) {
            AdUnit adUnit = adConfigsByName.get("INTERSTITIAL");
            if (adUnit == null) return;
            MaxInterstitialAd interstitial = adsByUnitId.get(adUnit.getAdUnitId());
            if (interstitial != null) {
                adUnit.setRevenue(0.0);
                interstitial.destroy();
                createAd(adUnit);
                releaseAdUnit(adUnit);
            }
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdClicked");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayFailed");
        // A failed show hands display state back to resetDisplay; the ad's own state is left
        // alone.
        resetDisplay();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName());
        // Set before the unit lookup, so it becomes true even for an ad unit id this class does
        // not know.
        displayed = true;
        AdUnit adUnit = instance.findAdUnit(ad.getAdUnitId());
        if (adUnit == null) return;

        notifyShown(adUnit);
        // Unlike the load and hide counters, the show counter is maintained only while the host's
        // show limit is enabled.
        if (host.isShowLimitEnabled() && (showCounter == -1 || showCounter > host.getShowLimit())) {
            trackMemory();
            showCounter = 0;
        }
        showCounter++;
        trackSound(adUnit.getName(), "start");
        // A new impression allows a fresh round of below-floor reloads for the next ad.
        reloadCount = 0;
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdHidden");
        AdUnit adUnit = instance.findAdUnit(ad.getAdUnitId());
        if (adUnit == null) return;

        // Cleared only after the lookup succeeds, so a hide for an unknown id leaves displayed
        // true.
        displayed = false;
        AdConfig.onHidden();
        if (hideCounter == -1 || hideCounter > host.getShowLimit()) {
            trackMemory();
            hideCounter = 0;
        }
        hideCounter++;
        trackSound(adUnit.getName(), "end");
        // Closing a type 3 unit rebuilds and reloads the "INTERSTITIAL" placement when reset is
        // enabled.
        if (host.isResetEnabled() && adUnit.getType() == 3) {
            resetInterstitial();
        }
        resetAdFlags();
        instance.canAdUnitReward(adUnit.getName());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        AdUnit adUnit = findAdUnit(adUnitId);
        if (null == adUnit) {
            EventLogger.log("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }
        // Frees this type's slot so later batch loads of the type are not blocked.
        loadingCounts[adUnit.getType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": interstitial failed to load:" + loadingCounts[adUnit.getType()] + " - " + error);
        setLoadResult(false, adUnit);

        // Tracking key is "id@" followed by the waterfall name when the error carries one; the
        // error text is cut to at most 50 characters.
        String waterfallKey = adUnit.getAdUnitId() + "@";
        if (error.getWaterfall() != null) waterfallKey += error.getWaterfall().getName();
        String errorText = error.toString();
        trackAdEvent(adUnit, "load_fail", adUnit.getSequence() + "", errorText.substring(0, Math.min(50, errorText.length())), waterfallKey);
        String trackName = "ad_tracking_max-" + adUnit.getTrackName() + "-load_fail";
        EventLogger.log("exception", "", error.toString(), trackName, "", "", "", "", "");
        adUnit.markFailed();
        // exponential backoff, capped at 2^6 seconds
        int retryAttempt = Math.min(6, adUnit.getRetryCount());
        // After markFailed, a retry count of 3 waits 2^3 = 8 s, or 8000 ms; a count of 10 is
        // capped at 6, giving 64000 ms.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, retryAttempt));
        Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMs + " " + adUnit.getRetryCount());
        // The Handler binds to the calling thread's Looper; the retry goes through releaseAdUnit,
        // which counts the load again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String waterfallKey = adUnit.getAdUnitId() + "@";
                if (error.getWaterfall() != null) waterfallKey += error.getWaterfall().getName();
                trackAdEvent(adUnit, "retry", adUnit.getRetryCount() + "", "", waterfallKey);
                releaseAdUnit(adUnit);
            }
        }, delayMs);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AdUnit adUnit = findAdUnit(ad.getAdUnitId());
        if (null == adUnit) {
            EventLogger.log("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }

        // Same counter scheme as showCounter, but it runs regardless of the show-limit flag.
        if ((loadCounter == -1 || loadCounter > host.getShowLimit())) {
            trackMemory();
            loadCounter = 0;
        }
        loadCounter++;
        adUnit.setRevenue(ad.getRevenue());
        loadingCounts[adUnit.getType()]--;
        Log.i("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded:" + loadingCounts[adUnit.getType()] + " - " + adUnit.getAdUnitId() + ": revenue:" + ad.getRevenue());

        MaxInterstitialAd interstitial = adsByUnitId.get(adUnit.getAdUnitId());
        if (interstitial == null) return;
        String trackCategory;
        // The loaded callback can arrive while the ad is not ready; that case is tracked as
        // "load_s_fail" and reported as a failure to setLoadResult.
        boolean successfulLoad = interstitial.isReady();
        if (successfulLoad) {
            trackCategory = "load";
        } else {
            trackCategory = "load_s_fail";
            Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded: fail" + ad.getNetworkName() + " - " + adUnit.getAdUnitId());
        }

        setLoadResult(successfulLoad, adUnit);
        String waterfallKey = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) waterfallKey += ad.getWaterfall().getName();
        String abTestKey = adUnit.getSequence() + "@" + adUnit.getTier() + "@" + adUnit.getRequestId();
        String revenueKey = ad.getNetworkName() + "@";
        try {
            Formatter fmt = new Formatter();
            fmt.format("%.6f", ad.getRevenue());
            revenueKey += fmt.toString();
            fmt.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        trackAdEvent(adUnit, trackCategory, abTestKey, revenueKey, waterfallKey);
        trackAdEvent(adUnit, "load_status", "", adUnit.getName(), waterfallKey);
        adUnit.markLoaded();
        adUnit.markTracked();

        // The price check runs only for the "INTERSTITIAL" placement and only after a floor has
        // been applied.
        if (!adUnit.getName().equals("INTERSTITIAL")) return;
        if (floorCpm.equals("")) return;
        trackPriceFloor(ad);
        adUnit.markPriceChecked();

        // Stays -1 once the deadline has passed, so hasTimeLeft needs the remaining time to exceed
        // timeLimitForReload. A deadline 30000 ahead with a limit of "10000" passes.
        long timeUntilDeadline = -1;
        if (reloadDeadline > TimeUtil.now()) timeUntilDeadline = reloadDeadline - TimeUtil.now();
        boolean hasTimeLeft = false;
        if (timeUntilDeadline > Integer.parseInt(timeLimitForReload)) hasTimeLeft = true;
        // Per-impression revenue times 1000 gives CPM; 0.0012 becomes 1.2, which is below a floor
        // of "1.5", so the ad reloads if reloadCount is under the cap. A revenue of 0 never
        // reloads.
        double revenue = ad.getRevenue() * 1000;
        Log.d("wordsearch", "max pcfit: checking on load " + Double.parseDouble(floorCpm) + " " + reloadDeadline + " " + revenue + " " + hasTimeLeft + " " + timeUntilDeadline);
        // reload when the loaded ad pays below the floor, within the reload cap
        if (revenue != 0 && reloadCount < Integer.parseInt(reloadCap) && revenue < Double.parseDouble(floorCpm) && hasTimeLeft) {
            MaxInterstitialAd interstitial2 = adsByUnitId.get(adUnit.getAdUnitId());
            if (interstitial2 != null) interstitial2.destroy();
            reloadCount++;
            createAd(adUnit);
            // createAd has just replaced the ad, so this load targets the new instance; it loads this
            // unit alone, so a load of another unit of its type in flight does not hold it back.
            releaseAdUnit(adUnit);
        }
    }

    /**
     * Logs one price-floor event for the loaded ad. Only called after floorCpm is non-empty,
     * because that string is parsed before any check.
     */
    public void trackPriceFloor(MaxAd ad) {
        AdUnit adUnit = instance.findAdUnit(ad.getAdUnitId());
        if (adUnit == null) return;
        // The value is 1 when the CPM is at or above the floor. For example, CPM
        // 2.0 with floor "1.5" gives 1.
        int priceAtOrAboveFloor = ad.getRevenue() * 1000 >= Double.parseDouble(floorCpm) ? 1 : 0;
        long now = TimeUtil.now();
        long timeUntilDeadline = -1;
        if (reloadDeadline > now) timeUntilDeadline = reloadDeadline - now;
        String abTestKey = ad.getNetworkName() + "@";
        try {
            Formatter fmt = new Formatter();
            if (!ceilCpm.equals("")) {
                fmt.format("%.2f", Double.parseDouble(ceilCpm));
                abTestKey += fmt.toString() + "_";
                fmt.close();
            }
            if (!floorCpm.equals("")) {
                // Each value gets a new Formatter, because a closed one throws on format and an
                // open one would append to earlier output.
                fmt = new Formatter();
                fmt.format("%.2f", Double.parseDouble(floorCpm));
                abTestKey += fmt.toString() + "@";
                fmt.close();
            }
            fmt = new Formatter();
            fmt.format("%.2f", ad.getRevenue() * 1000);
            abTestKey += fmt.toString() + "@" + priceAtOrAboveFloor + "@" + timeUntilDeadline;
            fmt.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Records how many below-floor reloads preceded this load.
        String priceFloorKey = "load@" + reloadCount;
        String abIdKey = "";
        // Floor label, or "0" when no floor timestamp is set, then "@", then the sequence, or "0"
        // when no ceiling timestamp is set; with both unset the key is "0@0".
        if (adUnit.getFloorTs() != 0) abIdKey += adUnit.getFloorLabel() + "@";
        else abIdKey += "0@";
        if (adUnit.getCeilTs() != 0) abIdKey += adUnit.getSequence();
        else abIdKey += "0";
        String abPlacementKey = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@";
        if (ad.getWaterfall() != null) abPlacementKey += ad.getWaterfall().getName();
        EventLogger.log("ad_tracking_max", "price_floor_interstitial", priceFloorKey, host.getSessionKey(), abIdKey, abTestKey, abPlacementKey, "", "");
    }

    /**
     * Common entry for every load. It skips an ad that is ready and whose placement is not flagged
     * as playing; otherwise it raises the type's in-flight count before the UI post, so queued
     * requests already count as loading.
     */
    @Override
    public void releaseAdUnit(AdUnit adUnit) {
        try {
            Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId());
            int adUnitType = adUnit.getType();
            MaxInterstitialAd interstitial = adsByUnitId.get(adUnit.getAdUnitId());
            if (interstitial != null && interstitial.isReady() && !AdConfig.playingFlags.get(adUnit.getName())) {
                Log.d("wordsearch", "mediation log: max: interstitial: " + adUnit.getName() + ": not loading - playing or present: - " + isDisplayed());
                return;
            }
            loadingCounts[adUnitType]++;
            trackDebug(adUnit, loadingCounts[adUnitType] + "");
            host.getActivity().runOnUiThread(() -> loadAdOnUi(adUnit));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void setInterstitialEnabled(boolean enabled) {
        interstitialEnabled = enabled;
    }

    public void setRvBackfillEnabled(boolean enabled) {
        rvBackfillEnabled = enabled;
    }

    /**
     * Only records the config; no ad exists until init or registerAdConfig builds it.
     */
    public void addPlacement(AdUnit adUnit) {
        adConfigsByName.put(adUnit.getName(), adUnit);
    }

    @Override
    public AdUnit findAdUnit(String adUnitId) {
        try {
            String name = nameByAdUnit.get(adUnitId);
            return adConfigsByName.get(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the last ad unit and placement on the host and clears both enable flags, then posts
     * the show to the UI thread when the ad is ready. true means the show was posted, not that it
     * appeared; the outcome arrives in onAdDisplayed or onAdDisplayFailed.
     */
    public boolean showInterstitial(String name, String lastAdUnit, String lastPlacement) {
        host.setLastAdUnit(lastAdUnit);
        host.setLastPlacement(lastPlacement);
        interstitialEnabled = rvBackfillEnabled = false;
        AdUnit adUnit = adConfigsByName.get(name);
        if (isAdReady(name)) {
            Log.d("wordsearch", "mediation log: max: interstitial: " + name + ": is ready and is shown");
            MaxInterstitialAd interstitial = findAd(name);
            if (interstitial == null) return false;

            host.getActivity().runOnUiThread(() -> showAd(interstitial, name));
            if (adUnit != null) {
                // Zeroing revenue marks the shown ad as spent until the next load sets it again.
                adUnit.setRevenue(0.0);
            }
            trackAdEvent(adUnit, "view_request", "", TimeUtil.elapsedSeconds() + "", adUnit.getAdUnitId());
            return true;
        } else {
            Log.d("wordsearch", "mediation log: max: interstitial: " + name + ": is not ready and not shown");
            trackAdEvent(adUnit, "view_error", "", TimeUtil.elapsedSeconds() + "", adUnit != null ? adUnit.getAdUnitId() : "");
            return false;
        }
    }

    /**
     * Ignored before init; after it, the ad is built and both maps are filled at once, so
     * callbacks for this unit resolve. An existing ad for the same id is replaced without being
     * destroyed.
     */
    public void registerAdConfig(AdUnit adUnit) {
        if (!initialized) return;
        createAd(adUnit);
        nameByAdUnit.put(adUnit.getAdUnitId(), adUnit.getName());
        adConfigsByName.put(adUnit.getName(), adUnit);
    }
}
