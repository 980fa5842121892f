/*
 * Drives the ad mediation through the launcher activity's Flutter channel. It checks the replies,
 * the messages sent toward Dart, and the log. The activity and its controller live in static
 * fields set by the first @Before. Each later test builds on state left by earlier ones: consent
 * granted in a_, placements removed and re-added in b_, the time and ceiling settings changed in
 * h_ and i_. Helpers build JSON arguments, ask for a single reply, advance the main looper by a
 * given time, search the captured messages and find the banner view.
 */
package in.mellavo.common;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ads.applovin.MaxMediator;
import ads.max.MaxBannerAd;
import ads.max.MaxInterstitialAds;
import ads.max.RewardedAds;
import util.TimeUtil;

import static in.mellavo.common.GameStartTest.call;
import static in.mellavo.common.GameStartTest.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad mediation as the Flutter side drives it over the launcher's channel. Its managers are
 * process-wide singletons, so one mediation session (one launcher activity) serves the tests, in
 * name order: the first one starts the ad units.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdMediationTest {

    /**
     * Kept static with activity, so every test reuses the one session; l_ pauses and resumes
     * through it.
     */
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    /**
     * Holds each message the engine sends toward Dart, as the text of its arguments; it is cleared
     * before every test, so sent sees only that test's messages.
     */
    static final List<String> toFlutter = new ArrayList<>();

    @Before
    public void session() {
        toFlutter.clear();
        // Returns early once the session exists, so the activity set-up below runs only for the
        // first test.
        if (activity != null) return;
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The receiver is set before start and resume, so messages sent during those steps and the
        // calls below are captured too.
        activity.getFlutterEngine().getDartExecutor().setDartReceiver((channel, c, callback) -> toFlutter.add(String.valueOf(c.arguments)));
        controller.start().postCreate(null).resume().visible();
        // Set before init; f_ expects the banner's layout gravity to be TOP.
        call(activity, "setBannerPosition", args("position", "TOP"));
        call(activity, "initPlacements", null);
        call(activity, "init", null);
        // Gives the posted initialization work 100 ms of looper time.
        idle(100);
    }

    /**
     * Keys and values alternate: args("a", 1, "b", true) gives {"a":1,"b":true}. An odd count
     * makes keysAndValues[i + 1] throw, and a non-String key fails the cast; the catch wraps
     * either as RuntimeException.
     */
    static JSONObject args(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    static Object ask(String method, Object... keysAndValues) {
        // Returns the first reply that call recorded. If the method has not answered by the time
        // dispatch returns, the list is empty and get(0) throws.
        return call(activity, method, args(keysAndValues)).get(0);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due within that span, so
        // delays posted by the ad code fire in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean sent(String method) {
        // Matches the whole "method":"<name>" text including the closing quote, so afterView does
        // not match a longer name that starts with it.
        for (String message : toFlutter) if (message.contains("\"method\":\"" + method + "\"")) return true;
        return false;
    }

    /** A failure whose text is short, as the ad service may report one. */
    static final MaxError SHORT_ERROR = new MaxError() {
        // Code 204 with the text "No Fill"; toString returns the same text, which g_ and i_ look
        // for in the log.
        public int getCode() { return 204; }
        public String getMessage() { return "No Fill"; }
        public MaxAdWaterfallInfo getWaterfall() { return null; }
        public String toString() { return "No Fill"; }
    };

    static MaxAdView banner() {
        // Looks only at direct children of the content frame, and returns the first MaxAdView, or
        // null when no banner has been added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MaxAdView) return (MaxAdView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void a_adUnitsStartOnlyOnceConsentIsGiven() {
        // Either a nativeInitDone message or the SDK log line counts as init having finished.
        assertTrue(sent("nativeInitDone") || log().contains("Ad SDK initialization finished"));
        // Before consent, the interstitial reports not ready and no banner view exists.
        assertEquals(false, ask("isAdReady", "adUnitId", "INTERSTITIAL"));
        assertNull(banner());

        // the interstitial's first ad pays below this floor, while the other interstitial unit still loads
        ask("priceControl", "a", "setInterstitialCPMCeil", "interstitialAdUnit", "YOUR_INTERSTITIAL_AD_UNIT_ID",
                "interstitialCPMCeil", "3.0", "interstitialCPMFloor", "2.5", "timeLimitForAdReload", "0", "reloadCapPerImpression", "1");
        // Puts the next interstitial 600 seconds after TimeUtil.now(); h_ later sets this time to
        // 0.
        ask("priceControl", "a", "setTimeForNextInterstitial", "timeInSeconds", "" + (TimeUtil.now() + 600));
        // Consent is given with fromDart false. After 100 ms the units have loaded, so
        // INTERSTITIAL and VIDEO_1 are both ready and a placement status update has gone to
        // Flutter.
        ask("grantConsent", "fromDart", false);
        idle(100);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(true, ask("isAdReady", "adUnitId", "INTERSTITIAL"));
        assertEquals(true, ask("isAdReady", "adUnitId", "VIDEO_1"));
        assertTrue(sent("updatePlacementLoadStatus"));

        // Revoked with fromDart true: the SDK consent flag clears without any idling, and a
        // consent event is logged.
        ask("revokeConsent", "fromDart", true);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(log().contains("event: consent|max_mediation|false"));
    }

    @Test
    public void b_placementRegistryByIndex() {
        // VIDEO_1 is at index 0 and VIDEO_2 at 1, while INTERSTITIAL is not among the indexed
        // placements and gives -1.
        assertEquals(0, ask("getIndexForPlacement", "placement", "VIDEO_1"));
        assertEquals(1, ask("getIndexForPlacement", "placement", "VIDEO_2"));
        assertEquals(-1, ask("getIndexForPlacement", "placement", "INTERSTITIAL"));
        // Removing by index 4 is expected to drop VIDEO_2 while VIDEO_1 stays; index 0 then leaves
        // no rewarded placements.
        ask("removePlacementsByIndex", "index", 4);
        assertNull(MaxMediator.instance.getAdUnit("VIDEO_2"));
        assertNotNull(MaxMediator.instance.getAdUnit("VIDEO_1"));
        ask("removePlacementsByIndex", "index", 0);
        assertTrue(RewardedAds.instance.getPlacements().isEmpty());
        // Re-registers the placements; after 100 ms VIDEO_2 is ready again, and later tests rely
        // on it.
        call(activity, "initPlacements", null);
        idle(100);
        assertEquals(true, ask("isAdReady", "adUnitId", "VIDEO_2"));
    }

    @Test
    public void c_readyQueries() {
        assertEquals(true, ask("isAdReady", "adUnitId", "RV_BACKFILL"));
        assertEquals(true, ask("isAdReady", "adUnitId", "BANNER"));
        assertEquals(false, ask("isAdReady", "adUnitId", "NO_SUCH_UNIT"));
        // Placements are separated by colons, and the answer is true when any listed one is ready,
        // so the unknown unit on its own gives false.
        assertEquals(true, ask("isAnyPlacementReady", "placements", "NO_SUCH_UNIT:VIDEO_1"));
        assertEquals(false, ask("isAnyPlacementReady", "placements", "NO_SUCH_UNIT"));
        // For ad type 2, slot 4 is expected to be refused and slot 2 allowed.
        assertEquals(false, ask("canShowAdType", "adType", 2, "slot", 4));
        assertEquals(true, ask("canShowAdType", "adType", 2, "slot", 2));
    }

    @Test
    public void d_interstitialShowsAndCloses() {
        // Called directly on the manager: an unknown unit id returns false without showing
        // anything.
        assertFalse(MaxInterstitialAds.instance.showInterstitial("NO_SUCH_UNIT", "a", "1"));
        assertEquals(true, ask("showPlacement", "adUnitId", "INTERSTITIAL", "source", "level_end", "currentLevel", "3", "setSession", true));
        idle(10);
        assertTrue(sent("afterView"));
        assertTrue(log().contains("|INTERSTITIAL|view|"));
        assertTrue(log().contains("FirebaseAnalytics: ad_impression_shown"));
        // The Java literal is the text placementType\":\"INTERSTITIAL\", that is, the pair inside
        // a JSON string nested in the message.
        assertTrue(toFlutter.toString().contains("\"placementType\\\":\\\"INTERSTITIAL\\\""));
        // A revenue event whose placement is null; the logged line then carries adunit_name=null.
        MaxMediator.instance.onAdRevenuePaid(new MaxAd() {
            public MaxAdFormat getFormat() { return MaxAdFormat.INTERSTITIAL; }
            public String getAdUnitId() { return "YOUR_INTERSTITIAL_AD_UNIT_ID"; }
            public String getNetworkName() { return "AppLovin"; }
            public String getNetworkPlacement() { return "house"; }
            public String getPlacement() { return null; }
            public double getRevenue() { return 0.002; }
            public String getAdReviewCreativeId() { return "c"; }
            public MaxAdWaterfallInfo getWaterfall() { return null; }
            public String getAdValue(String key, String defaultValue) { return defaultValue; }
        });
        assertTrue(log().contains("adunit_name=null"));
        // After 1100 ms the ad has been dismissed and the unit reports ready again.
        idle(1100);
        assertTrue(sent("interstitialAdDismiss"));
        assertEquals(true, ask("isAdReady", "adUnitId", "INTERSTITIAL"));
    }

    @Test
    public void e_rewardedGrantsTheReward() {
        // The first ready entry in the list is shown, so the unknown unit is skipped and VIDEO_1
        // plays; it then reads not ready while showing.
        assertEquals(true, ask("showFirstAvailable", "placements", "NO_SUCH_UNIT:VIDEO_1", "source", "hint", "currentLevel", "3", "setSession", false));
        idle(10);
        assertEquals(false, ask("isAdReady", "adUnitId", "VIDEO_1"));
        // After hiding VIDEO_1 and BANNER, VIDEO_1 reads ready again within 10 ms; after 1100 ms
        // the view, reward and close messages have reached Flutter.
        ask("hidePlacements", "placements", "VIDEO_1:BANNER");
        idle(10);
        assertEquals(true, ask("isAdReady", "adUnitId", "VIDEO_1"));
        idle(1100);
        assertTrue(sent("afterView"));
        assertTrue(sent("grantVideoReward"));
        assertTrue(sent("rewardedVideoClosed"));
    }

    @Test
    public void f_bannerAtTheTopShowsHidesAndClicks() {
        MaxAdView banner = banner();
        // TOP comes from the setBannerPosition call in session().
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(true, ask("showPlacement", "adUnitId", "BANNER", "source", "menu", "currentLevel", "3", "setSession", false));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Clicks the MaxAdView itself; the afterClick message follows once the looper runs.
        banner.performClick();
        idle(10);
        assertTrue(sent("afterClick"));
        assertEquals(true, ask("hideBanner", "adUnitId", "BANNER", "source", "menu", "currentLevel", "3"));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void g_displayFailsWhileAnotherAdShows() {
        // The interstitial is left showing, so the rewarded show that follows fails to display
        // even though the call still answers true.
        ask("showPlacement", "adUnitId", "INTERSTITIAL", "source", "a", "currentLevel", "1", "setSession", true);
        idle(10);
        assertEquals(true, ask("showPlacement", "adUnitId", "VIDEO_1", "source", "b", "currentLevel", "1", "setSession", false));
        idle(10);
        assertTrue(sent("rewardedVideoViewFail"));
        assertTrue(log().contains("|view_fail|"));
        // Called directly with SHORT_ERROR and no ad; the expected log line carries BANNER,
        // view_fail and the error's text.
        MaxBannerAd.instance.onAdDisplayFailed(null, SHORT_ERROR);
        assertTrue(log().contains("|BANNER|view_fail|1.0|No Fill|"));
        // Lets the showing interstitial finish before the next test.
        idle(1100);
    }

    @Test
    public void h_priceControls() {
        // The action is named under key "a"; setting the next interstitial time to 0 replaces the
        // time set in a_.
        assertEquals(true, ask("priceControl", "a", "setTimeForNextInterstitial", "timeInSeconds", "0"));
        assertEquals(true, ask("priceControl", "a", "setBannerCPMCeil", "adUnit", "YOUR_BANNER_AD_UNIT_ID", "cpmCeil", "3.0", "cpmFloor", "1.0"));
        assertTrue(log().contains("actual setPriceCeilingCPM YOUR_BANNER_AD_UNIT_ID 3.0"));
        assertEquals(true, ask("priceControl", "a", "newCPMCeilAfterBannerImpression", "cpmCeil", "2.5", "cpmFloor", "1.0"));
        assertEquals(true, ask("priceControl", "a", "setRewardedVideoPriceFloor", "rewardedVideoCPMFloor", "1.0", "rewardedVideoCPMFloorSwitch", "1"));
        // A banner count of 2 with unit id x switches the BANNER unit to id x; the count-0 call
        // after it passes no unit id.
        assertEquals(true, ask("priceControl", "a", "setMultipleBannersCachingData", "bannerCount", 2, "adUnitId", "x"));
        assertEquals("x", MaxMediator.instance.getAdUnit("BANNER").getAdUnitId());
        ask("priceControl", "a", "setMultipleBannersCachingData", "bannerCount", 0);
        // An unknown action and a call without arguments both answer false.
        assertEquals(false, ask("priceControl", "a", "noSuchAction"));
        assertEquals(false, ask("priceControl"));

        // With all three variant keys the interstitial variant becomes 2; with bannerVariant alone
        // the call answers through error.
        call(activity, "updateSessionData", args("bannerVariant", 1, "interstitialVariant", 2, "videoVariant", 3));
        assertEquals(2, MaxMediator.getInterstitialVariant());
        assertTrue(call(activity, "updateSessionData", args("bannerVariant", 1)).get(0).toString().startsWith("error"));
    }

    @Test
    public void i_loadBelowTheCeilingFailsAndIsReported() {
        // Resets the variants to 0 and sets the interstitial ceiling to 1.0 and the floor to 0.5.
        // The next load is then expected to fail, to send success false for INTERSTITIAL and to
        // log load_fail.
        call(activity, "updateSessionData", args("bannerVariant", 0, "interstitialVariant", 0, "videoVariant", 0,
                "interstitialAdUnit", "YOUR_INTERSTITIAL_AD_UNIT_ID", "interstitialCPMCeil", "1.0", "interstitialCPMFloor", "0.5"));
        ask("showPlacement", "adUnitId", "INTERSTITIAL", "source", "a", "currentLevel", "1", "setSession", true);
        idle(1100);
        assertTrue(toFlutter.toString().contains("\"success\":false,\"adUnitName\":\"INTERSTITIAL\""));
        assertTrue(log().contains("INTERSTITIAL|load_fail|"));
        assertEquals(false, ask("isAdReady", "adUnitId", "INTERSTITIAL"));
        // Called directly with the banner unit id; the logged line holds the error text, then the
        // id followed by @.
        MaxMediator.instance.onAdLoadFailed("YOUR_BANNER_AD_UNIT_ID", SHORT_ERROR);
        assertTrue(log().contains("|No Fill|YOUR_BANNER_AD_UNIT_ID@|"));
    }

    @Test
    public void j_remoteAdUnitUpdates() {
        // The config maps unit names to JSON strings: VIDEO_2 gets floorCpm 1.5 and tag v2, while
        // the string null for VIDEO_1 leaves its update tag empty.
        ask("updateAdUnits", "config", "{\"VIDEO_2\":\"{\\\"floorCpm\\\":\\\"1.5\\\",\\\"tag\\\":\\\"v2\\\"}\",\"VIDEO_1\":\"null\"}");
        assertEquals("1.5", MaxMediator.instance.getAdUnit("VIDEO_2").getFloorCpm());
        assertEquals("", MaxMediator.instance.getAdUnit("VIDEO_1").getUpdateTag());
        // Text that is not JSON is logged as unparseable instead of failing the call.
        ask("updateAdUnits", "config", "not json");
        assertTrue(log().contains("Unable to parse as json"));
    }

    @Test
    public void k_trackingCalls() {
        ask("trackPuzzleClear", "adUnitId", "VIDEO_1", "level", "7", "cleared", true);
        // The regex allows the time-dependent digits after each @ and expects 2.00 between them.
        assertTrue(log().matches("(?s).*event: ad_tracking_max\\|VIDEO_1\\|puzzle_clear\\|7\\|available@true@\\d+\\|2\\.00@\\d+\\|VIDEO_1\\|.*"));
        ask("trackEvent", "placement", "p", "action", "a", "label", "l", "value", "v", "data", "d", "info", "i");
        assertTrue(log().contains("event: ad_tracking_max|p|a|l|v|d|i||"));
        assertEquals(false, ask("isSdkFlagB"));
        // Only the type of the answer is checked, not its value.
        assertEquals(true, ask("isBottomPosition") instanceof Boolean);
    }

    @Test
    public void l_activityStateReachesTheFlutterSide() {
        // Pausing and then resuming the shared controller sends isResume false and then true to
        // Flutter.
        controller.pause();
        idle(10);
        assertTrue(toFlutter.toString().contains("\"isResume\":false"));
        controller.resume();
        idle(10);
        assertTrue(toFlutter.toString().contains("\"isResume\":true"));
    }
}
