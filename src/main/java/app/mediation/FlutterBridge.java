/*
 * Static bridge between native ad code and a Flutter layer. Many methods build a small JSON
 * message with route "mediation" and action "flutterNativeCall", add a method name and any extra
 * fields, and pass the text to TrackingSender.send with the flags false and true. initPlacements
 * registers the rewarded, interstitial and banner units, fills the shared static maps of placement
 * indexes and enabled flags, and only then announces nativeInitDone. The SdkConfig readers turn
 * any exception into false. The JSON senders print exceptions instead of throwing, so a failed
 * message is dropped without the caller noticing.
 */
package app.mediation;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ads.max.MaxInterstitialAds;
import ads.max.MaxBannerAd;
import ads.max.RewardedAds;
import audio.AudioAdsManager;
import bridge.TrackingSender;
import adhost.AdHost;
import in.mellavo.SdkConfig;
import config.ViewUtil;
import util.ErrorLogger;
import adunits.AdUnit;

import org.json.JSONObject;

public class FlutterBridge {
    /**
     * Filled only by initPlacementIndexes; until it runs, getIndexForPlacement returns -1 for
     * every name.
     */
    private static final HashMap<String, Integer> placementIndexes = new HashMap<>();
    public static HashMap<String, Boolean> placementEnabled = new HashMap<>();

    /**
     * Public and mutable; isBottomPosition compares it case-sensitively against "BOTTOM".
     */
    public static String bannerPosition = "BOTTOM";

    /**
     * Passes the user's consent choice on to the audio ads.
     */
    public static void grantConsent(boolean isGranted) {
        Log.d("wordsearch", "Odeeo: Custom: granting consent call from adsGameSpecific file ");
        AudioAdsManager.getInstance().setConsent(isGranted);
    }
    /**
     * An index of 0 removes every rewarded placement, and any other value removes only those whose
     * getIndex matches. Interstitial and banner units are not affected.
     */
    public static void removePlacementsByIndex(int index) {

        Set<Map.Entry<String, AdUnit>> entrySet = RewardedAds.instance.getPlacements().entrySet();

        for (Map.Entry<String, AdUnit> entry : entrySet) {
            AdUnit placement = entry.getValue();
            if (index == 0 || placement.getIndex() == index) RewardedAds.instance.removePlacement(placement);
        }


    }
    /**
     * getDefaultFlag, isFlagT, isFlagS and isDisabledFlag each return false on every call and read
     * no configuration.
     */
    public static Boolean getDefaultFlag(){
        return false;
    }

    public static boolean isFlagT(){
        return false;
    }

    /**
     * Only asks the runtime to collect garbage; the JVM decides when or whether a collection
     * happens.
     */
    public static void runGarbageCollection() {
        Runtime.getRuntime().gc();
    }

    public static boolean isFlagS(){
        return false;
    }

    public static boolean isDisabledFlag(){
        return false;
    }

    /**
     * True only when SdkConfig reports exactly 1, so 0, 2 or any other number gives false. Any
     * exception is logged through ErrorLogger and also gives false. isSdkFlagS and isSdkFlagK
     * follow the same rule.
     */
    public static boolean isSdkFlagB(){
        boolean result = false;
        try {
            if (SdkConfig.getInstance().getFlagB() == 1) result = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return result;
    }


    public static boolean isSdkFlagS(){
        boolean r = false;
        try{
            if(SdkConfig.getInstance().getFlagS()==1) r = true;
        }catch(Exception e){
            ErrorLogger.log(e);
        }
        return r;
    }

    public static boolean isSdkFlagK(){
        boolean r = false;
        try{
            if(SdkConfig.getInstance().getFlagK()==1) r = true;
        }catch(Exception e){
            ErrorLogger.log(e);
        }
        return r;
    }

    public static boolean isStagingEnvironment(){
        boolean r = false;
        try{
            // Exact, case-sensitive match on "staging". A null environment makes equals throw,
            // which is caught and logged, so the result is false.
            r = SdkConfig.getInstance().getEnvironment().equals("staging");
        }catch(Exception e){
            ErrorLogger.log(e);
        }
        return r;
    }

    /**
     * Copied from AdHost.defaultTag once, when this class initializes; a later reassignment of
     * AdHost.defaultTag does not show up here.
     */
    public static String defaultTag = AdHost.defaultTag;

    public static String getDefaultTag(){
        return defaultTag;
    }

    public static boolean isBottomPosition(){
        boolean r = false;
        if(bannerPosition.equals("BOTTOM")) r = true;
        return r;
    }

    public static void sendAfterView(AdUnit adPlacement) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "afterView");
            // Identifies the unit by its ad unit id. A null adPlacement throws inside the try, so
            // the error is printed and nothing is sent.
            jsonPayload.put("adUnit", adPlacement.getAdUnitId());
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Native init is done. Just tell Flutter.
     */
    public static void sendNativeInitDone() {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "nativeInitDone");
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tell Flutter whether the placement loaded.
     * @param status True when the load succeeded.
     */
    public static void sendPlacementLoadStatus(boolean status, AdUnit adPlacement) {

        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "updatePlacementLoadStatus");
            jsonPayload.put("success", status);
            // Unlike the view and click messages, this one identifies the unit by getName rather
            // than getAdUnitId.
            jsonPayload.put("adUnitName",adPlacement.getName());
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A full-screen ad was dismissed. Send this information to Flutter.
     * @param type "INTERSTITIAL" for an interstitial, anything else for a rewarded video.
     */
    public static void sendAdDismissed(String type) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            // Only the exact string "INTERSTITIAL" selects the interstitial message; a lowercase
            // "interstitial" or any other string reports a closed rewarded video. A null type
            // throws inside the try, so nothing is sent.
            if(type.equals("INTERSTITIAL")) {
                jsonPayload.put("method", "interstitialAdDismiss");
            } else {
                jsonPayload.put("method", "rewardedVideoClosed");
            }
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same message as sendAdDismissed("INTERSTITIAL"), without the type check.
     */
    public static void sendInterstitialDismiss() {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");

            jsonPayload.put("method", "interstitialAdDismiss");
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendViewFail(int adFormat) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            // Only 1 selects the interstitial failure; every other value, including 0, reports a
            // rewarded video failure.
            if (adFormat == 1) {
                jsonPayload.put("method", "interstitialAdViewFail");
            } else {
                jsonPayload.put("method", "rewardedVideoViewFail");
            }
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tell Flutter to grant the video reward.
     */
    public static void grantVideoReward() {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");

            jsonPayload.put("method", "grantVideoReward" );
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tell Flutter that the placement's ad was clicked.
     */
    public static void sendAfterClick(AdUnit adPlacement) {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "afterClick");
            jsonPayload.put("adUnit", adPlacement.getAdUnitId());
            String data = jsonPayload.toString();
            TrackingSender.send(data , false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendActivityStateChange(boolean isResumed) {
        // The audio manager is updated first and outside the try, so it changes even if building
        // or sending the JSON fails. An exception thrown by the audio manager itself reaches the
        // caller and no message is sent.
        AudioAdsManager audio = AudioAdsManager.getInstance();
        audio.onActivityStateChange(isResumed);

        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "audioAds");
            jsonPayload.put("methodName", "activityStateChange" );
            jsonPayload.put("isResume", isResumed );
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAudioAdClosed() {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            // Audio events share the method "audioAds" and are told apart by methodName;
            // sendAudioAdDisplayed uses the same layout.
            jsonPayload.put("method", "audioAds");
            jsonPayload.put("methodName", "onAdClosed" );
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendAudioAdDisplayed() {
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "audioAds");
            jsonPayload.put("methodName", "onAdDisplayed" );
            String data = jsonPayload.toString();
            TrackingSender.send(data, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the index registered for this placement's name, or -1 if there is none.
     */

    public static int getIndexForPlacement(AdUnit adPlacement){
        // Logs before the null check, so a null placement is logged too. Example: after
        // initPlacementIndexes, a placement named VIDEO_2 gives 1, while BANNER, or any name
        // looked up before initialization, gives -1.
        Log.d("wordsearch", "max log: getIndexForPlacementName: " + adPlacement);
        int index = -1;
        if(adPlacement == null) return index;
        String plKey = adPlacement.getName();
        if(placementIndexes.containsKey(plKey)) {
            index = placementIndexes.get(plKey);
            Log.i("wordsearch", "max log: getIndexForPlacementName: - 1 - " + plKey + " - " + index);
        }
        return index;
    }

    /**
     * Get the main root layout which holds the main activity's content.
     */
    public static FrameLayout getContentFrameLayout() {
        // A context that is not an Activity throws ClassCastException here, and a null context
        // throws NullPointerException at findViewById.
        Activity act = (Activity) ViewUtil.getContext();

        // android.R.id.content is the FrameLayout that holds the activity's content
        return act.findViewById(android.R.id.content);
    }

    public static void initPlacements() {

        AdUnit aVideo = new AdUnit(0,"VIDEO_1",3,"YOUR_VIDEO_1_AD_UNIT_ID","w2e","max_1",3);
        RewardedAds.instance.addPlacement(aVideo);
        AdUnit aInterstitial = new AdUnit(1,"INTERSTITIAL",1,"YOUR_INTERSTITIAL_AD_UNIT_ID","interstitial","max_vi",1);
        MaxInterstitialAds.instance.addPlacement(aInterstitial);
        // RV_BACKFILL is registered with MaxInterstitialAds, not with RewardedAds.
        AdUnit aRVBackfill = new AdUnit(2,"RV_BACKFILL",1,"YOUR_RV_BACKFILL_AD_UNIT_ID","w2e","max_rv_backfill",3);
        MaxInterstitialAds.instance.addPlacement(aRVBackfill);
        AdUnit aBanner = new AdUnit(3,"BANNER",2,"YOUR_BANNER_AD_UNIT_ID","banner","max_banner",2);
        MaxBannerAd.instance.registerAdUnit(aBanner);
        // VIDEO_2 is added only when the refreshed SdkConfig asks for it. An exception from
        // getInstance, refresh or the check skips only this unit and does not stop the rest of
        // init. initPlacementIndexes still maps VIDEO_2 to 1 whether or not the unit was added.
        try{
            in.mellavo.SdkConfig sdk = in.mellavo.SdkConfig.getInstance();
            sdk.refresh();
            if(sdk.useSecondRewardedVideo()){
                AdUnit aVideo2 = new AdUnit(4,"VIDEO_2",3,"YOUR_VIDEO_2_AD_UNIT_ID","w2e","max_2",3);
                RewardedAds.instance.addPlacement(aVideo2);
            }
        }catch(Exception e){
            Log.d("wordsearch","mediation log: max: not using of RV2 due to exception");
        }

        // Runs after registration, so both static maps are filled before Flutter is told that
        // native init is done.
        FlutterBridge.initPlacementIndexes();
        FlutterBridge.initConsentDefaults();
        sendNativeInitDone();
    }

    /**
     * reserved1, reserved2 and reserved3 have empty bodies and do nothing when called.
     */
    public static void reserved1() { }

    public static void reserved2() { }

    public static void reserved3() { }

    /**
     * put overwrites, so a repeated call only resets these two entries; names not listed here stay
     * unmapped and resolve to -1.
     */
    public static void initPlacementIndexes() {
        placementIndexes.put("VIDEO_1", 0);
        placementIndexes.put("VIDEO_2", 1);
    }

    /**
     * Sets all five known placements to disabled; a repeated call resets any entries that callers
     * changed back to false.
     */
    public static void initConsentDefaults() {
        placementEnabled.put("VIDEO_1",false);
        placementEnabled.put("VIDEO_2",false);
        placementEnabled.put("INTERSTITIAL",false);
        placementEnabled.put("RV_BACKFILL",false);
        placementEnabled.put("BANNER",false);
    }

    /**
     * Forwards the six strings unchanged and computes nothing here. With org.json, putting a null
     * value removes the key, so a null argument is left out of the message.
     */
    public static void calculateAndStoreAdRevenue(String networkPlacement, String placement, String adUnitId, String adGroupName, String revenueDetails, String adFormat){
        try{
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("route", "mediation");
            jsonPayload.put("action", "flutterNativeCall");
            jsonPayload.put("method", "calculateAndStoreAdRevenueOnClientMax");
            jsonPayload.put("networkPlacement", networkPlacement);
            jsonPayload.put("placement", placement);
            jsonPayload.put("adUnitId", adUnitId);
            jsonPayload.put("adGroupName", adGroupName);
            jsonPayload.put("revenueDetails", revenueDetails);
            jsonPayload.put("adFormat", adFormat);
            TrackingSender.send(jsonPayload.toString(), false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSdkVersion() {
        // Returns a fixed number that does not depend on the running device.
        return 22;
    }

    public static boolean isEnabledByDefault() { return true;}

}
