/*
 * Keeps the game's rewarded placements and drives their ads through the AppLovin MAX SDK.
 * Placements are registered by name, each load is kept in a loading set until the SDK answers, and
 * failed loads are retried after a growing delay. All state is static, so every instance shares
 * it, and nothing loads until init has run; after that, registering or updating a placement starts
 * its load. Ads get the mediator as their listener, and it hands the rewarded callbacks here,
 * where they update the unit's counters and notify the Flutter side.
 */
package ads.max;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;

import io.flutter.plugin.common.MethodCall;

import ads.applovin.MaxMediator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.mediation.FlutterBridge;
import in.mellavo.common.EventLogger;

import adunits.AdUnit;

/**
 * Rewarded placements, kept the way MaxInterstitialAds keeps interstitials: placements by name, one
 * ad per unit id, loads counted until answered, failed loads retried with backoff. The mediator gets
 * the SDK's callbacks and hands the rewarded ones here (also those of interstitials shown as
 * rewarded). A placement's reward goes to the Flutter side.
 */
public class RewardedAds extends MaxMediator {

    public static RewardedAds instance = new RewardedAds();
    /**
     * Set once by init; until then releaseAdUnit does nothing, so placements added earlier are
     * only registered and are loaded by init's loadForType(0).
     */
    private static boolean initialized = false;
    private static boolean rewardedEnabled = false;
    /**
     * Keyed by placement name, while nameByAdUnit maps the SDK's unit id back to that name so SDK
     * callbacks, which carry only the unit id, can find the placement.
     */
    private static final ConcurrentHashMap<String, AdUnit> placements = new ConcurrentHashMap<>();
    private static final HashMap<String, String> nameByAdUnit = new HashMap<>();
    private static final HashMap<String, MaxRewardedAd> adsByUnitId = new HashMap<>();
    /**
     * Names of placements with a load in flight; a name is added before the load is posted and
     * removed by onAdLoaded or onAdLoadFailed, so one placement never has two loads at once.
     */
    private static final HashSet<String> loading = new HashSet<>();
    /**
     * An empty string means no floor; adFor and setRewardedVideoCpm then leave the price_floor
     * parameter unset or clear it.
     */
    private static String floorCpm = "";

    public ConcurrentHashMap<String, AdUnit> getPlacements() {
        return placements;
    }

    public ConcurrentHashMap<String, AdUnit> getAdConfigs() {
        return placements;
    }

    public void addPlacement(AdUnit adUnit) {
        placements.put(adUnit.getName(), adUnit);
        nameByAdUnit.put(adUnit.getAdUnitId(), adUnit.getName());
        if (initialized) releaseAdUnit(adUnit);
    }

    public void removePlacement(AdUnit adUnit) {
        placements.remove(adUnit.getName());
        nameByAdUnit.remove(adUnit.getAdUnitId());
        loading.remove(adUnit.getName());
    }

    public boolean hasAdUnit(String adUnitId) {
        return nameByAdUnit.containsKey(adUnitId);
    }

    @Override
    public AdUnit findAdUnit(String adUnitId) {
        String name = nameByAdUnit.get(adUnitId);
        return name == null ? null : placements.get(name);
    }

    private MaxRewardedAd adFor(AdUnit adUnit) {
        // A fresh lookup on each load, so the map below always holds the ad object last used for
        // this unit id, and its listeners are the mediator's.
        MaxRewardedAd ad = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), host.getActivity());
        ad.setListener(MaxMediator.instance);
        ad.setRevenueListener(MaxMediator.instance);
        ad.setAdReviewListener(MaxMediator.instance);
        if (!floorCpm.equals("")) ad.setExtraParameter("price_floor", floorCpm);
        adsByUnitId.put(adUnit.getAdUnitId(), ad);
        return ad;
    }

    @Override
    public void init() {
        initialized = true;
        EventLogger.log("ad_tracking_max", "rewarded_init", sessionId, "", "", "", "", "", "");
        loadForType(0);
    }

    public boolean isEnabled() {
        return rewardedEnabled;
    }

    public void setRewardedEnabled(boolean enabled) {
        rewardedEnabled = enabled;
    }

    public boolean isRewardedPlacement(MaxAd ad) {
        // Only the VIDEO_1 and VIDEO_2 placements count, and only while the rewarded switch is on;
        // any other placement, or the switch off, gives false.
        return (ad.getPlacement().equals("VIDEO_1") || ad.getPlacement().equals("VIDEO_2")) && isEnabled();
    }

    @Override
    public boolean isAdReady(String name) {
        AdUnit adUnit = placements.get(name);
        if (adUnit == null) return false;
        MaxRewardedAd ad = adsByUnitId.get(adUnit.getAdUnitId());
        return ad != null && ad.isReady();
    }

    /**
     * Loads the placements of a slot (0: all) unless one of them is loading already. Returns whether
     * loads were started.
     */
    public boolean loadForType(int slot) {
        // Refuses the whole slot if any placement in it is loading. For example, with slot 2 and a
        // slot-2 placement loading, it returns false; with slot 0, any loading placement that is
        // still registered stops it.
        for (String name : loading) {
            AdUnit adUnit = placements.get(name);
            if (adUnit != null && (slot == 0 || adUnit.getSlot() == slot)) return false;
        }
        boolean started = false;
        for (AdUnit adUnit : placements.values()) {
            if (slot != 0 && adUnit.getSlot() != slot) continue;
            releaseAdUnit(adUnit);
            started = true;
        }
        return started;
    }

    /** Starts a load of the placement unless its ad is ready or loading. */
    @Override
    public void releaseAdUnit(AdUnit adUnit) {
        // The name is added to loading before the UI-thread task runs, so a second call made in
        // between is refused by this check.
        if (!initialized || isAdReady(adUnit.getName()) || loading.contains(adUnit.getName())) return;
        loading.add(adUnit.getName());
        host.getActivity().runOnUiThread(() -> {
            MaxRewardedAd ad = adFor(adUnit);
            adUnit.markRequested();
            ad.loadAd();
            trackAdView(adUnit, "request", adUnit.getRequestId() + "", "");
        });
    }

    /** Nothing to hide on a rewarded placement: its next ad is loaded instead. */
    public void hideAd(AdUnit adUnit) {
        releaseAdUnit(adUnit);
    }

    public void onAdUnitUpdated(AdUnit adUnit) {
        if (!initialized) return;
        // The unit id may have changed in the update, so the old entry is found by its name value
        // and dropped before the new id is mapped.
        nameByAdUnit.values().remove(adUnit.getName());
        nameByAdUnit.put(adUnit.getAdUnitId(), adUnit.getName());
        placements.put(adUnit.getName(), adUnit);
        releaseAdUnit(adUnit);
    }

    /** Price floor from the game: applied to the next loads while the switch is "1". */
    public void setRewardedVideoCpm(MethodCall call) {
        String floor = call.argument("rewardedVideoCPMFloor");
        String floorSwitch = call.argument("rewardedVideoCPMFloorSwitch");
        // The floor applies only with switch "1" and a floor given; for example switch "0" with
        // floor "5.0" clears it to "".
        floorCpm = "1".equals(floorSwitch) && floor != null ? floor : "";
        Log.d("wordsearch", "mediation log: max: rewarded: price floor " + floorCpm);
        // Existing ad objects get the new floor too; null clears the parameter when there is no
        // floor.
        for (MaxRewardedAd ad : adsByUnitId.values()) ad.setExtraParameter("price_floor", floorCpm.equals("") ? null : floorCpm);
    }

    public boolean showAd(String name, String source, String currentLevel) {
        // The source and level are recorded even when the ad turns out not to be ready.
        host.setLastAdUnit(source);
        host.setLastPlacement(currentLevel);
        AdUnit adUnit = placements.get(name);
        if (adUnit == null || !isAdReady(name)) {
            Log.d("wordsearch", "mediation log: max: rewarded: " + name + ": is not ready and not shown");
            // An unknown name still reports a view error, with the name in place of the unit id.
            trackAdEvent(adUnit, "view_error", "", "", name);
            return false;
        }
        MaxRewardedAd ad = adsByUnitId.get(adUnit.getAdUnitId());
        host.getActivity().runOnUiThread(() -> ad.showAd(name));
        trackAdEvent(adUnit, "view_request", "", "", adUnit.getAdUnitId());
        return true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AdUnit adUnit = findAdUnit(ad.getAdUnitId());
        if (adUnit == null) return;
        // Leaving the loading set first lets a later releaseAdUnit start the placement's next
        // load.
        loading.remove(adUnit.getName());
        adUnit.setRevenue(ad.getRevenue());
        adUnit.markLoaded();
        Log.i("wordsearch", "mediation log: max: rewarded: " + adUnit.getName() + ": is loaded: revenue:" + ad.getRevenue());
        setLoadResult(true, adUnit);
        trackAdEvent(adUnit, "load", adUnit.getSequence() + "", ad.getNetworkName(), adUnit.getAdUnitId());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        AdUnit adUnit = findAdUnit(adUnitId);
        if (adUnit == null) return;
        loading.remove(adUnit.getName());
        adUnit.markFailed();
        setLoadResult(false, adUnit);
        trackAdEvent(adUnit, "load_fail", adUnit.getSequence() + "", error.getCode() + "@" + error.getMessage(), adUnitId);
        // markFailed has just raised the retry count, so the first failure waits 2 s, the third 8
        // s, and from the sixth on the wait stays at 64 s; a load resets the count.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryCount())));
        Log.d("wordsearch", "mediation log: max: rewarded: " + adUnit.getName() + ": load failure, retry after: " + delayMs);
        new Handler().postDelayed(() -> releaseAdUnit(adUnit), delayMs);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Looks the unit up through the mediator rather than this class's own map, as onAdHidden
        // does.
        AdUnit adUnit = MaxMediator.instance.findAdUnit(ad.getAdUnitId());
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdDisplayed");
        if (adUnit == null) return;
        notifyShown(adUnit);
        trackSound(adUnit.getName(), "start");
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdDisplayFailed " + error.getMessage());
        FlutterBridge.sendViewFail(3);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdHidden");
        // Sent before the lookup, so the game hears of the dismissal even when the unit is
        // unknown.
        FlutterBridge.sendAdDismissed("REWARDED");
        AdUnit adUnit = MaxMediator.instance.findAdUnit(ad.getAdUnitId());
        if (adUnit == null) return;
        trackSound(adUnit.getName(), "end");
        // the placement's next ad (an interstitial shown as rewarded goes back to its own manager)
        MaxMediator.instance.releaseAdUnit(adUnit);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": reward "
                + (reward == null ? "for the view" : reward.getAmount() + " " + reward.getLabel()));
        // The grant is sent whatever the reward's amount, and also when the SDK gives no reward
        // object.
        FlutterBridge.grantVideoReward();
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": video started");
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": video completed");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdClicked");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdExpanded");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("wordsearch", "mediation log: max: rewarded: " + ad.getPlacement() + ": onAdCollapsed");
    }
}
