package adhost;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

import org.json.JSONObject;

import adunits.AdProvider;
import adunits.AdUnit;
import app.mediation.FlutterBridge;
import util.TimeUtil;

/**
 * The host the ad managers run in. Its state is one for all of them: host (and app, as the mediator
 * names it) is the first AdHost made, the mediator, and every AdHost reads the same static state.
 */
public abstract class AdHost implements AdProvider {

    public static AdHost host;
    protected static AdHost app;
    public static String defaultTag = "max";
    protected static String sessionId = "";

    private static String adUnit = "";
    private static String placement = "";
    private static String lastAdUnit = "";
    private static String lastPlacement = "";
    private static int retryCount = 0;
    private static int loadRetries = 0;
    private static boolean consent = false;
    private static final int SHOW_LIMIT = 10;

    protected AdHost() {
        // Only the first AdHost built sets host, app and sessionId; later instances leave all
        // three pointing at the first.
        if (host == null) {
            host = this;
            app = this;
            // The session id is drawn once here and never redrawn by later instances, so
            // getSessionKey returns the same value from any instance.
            sessionId = UUID.randomUUID().toString();
        }
    }

    /** The activity in the foreground, which ads show on. */
    public Activity getActivity() {
        return TimeUtil.getActivity();
    }

    /** Ads run while the host has an activity. */
    public boolean isEnabled() {
        return getActivity() != null;
    }

    /** Ads load only while the device is online. */
    public boolean canLoadAds() {
        // getActivity() is dereferenced without a check, so call this only while isEnabled() is
        // true. No active network gives false.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public String getAppVersion() {
        try {
            // Any failure, a missing activity included, gives "" instead of throwing.
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Watch-to-earn interstitials and rewarded backfill are off in this host. */
    public boolean isW2eEnabled() {
        return false;
    }

    public boolean isRvBackfillEnabled() {
        return false;
    }

    public boolean isResetEnabled() {
        return false;
    }

    public boolean hasResetTarget() {
        return false;
    }

    public boolean isShowLimitEnabled() {
        return true;
    }

    public int getShowLimit() {
        return SHOW_LIMIT;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public int getLoadRetries() {
        return loadRetries;
    }

    public void setLoadRetries(int count) {
        loadRetries = count;
    }

    public void setAdUnit(String unit) {
        adUnit = unit;
    }

    /** The ad unit the game last asked for (set by setAdUnit). */
    public String getCurrentAdUnit() {
        return adUnit;
    }

    public void setPlacement(String place) {
        placement = place;
    }

    public String getPlacement() {
        return placement;
    }

    public void setLastAdUnit(String unit) {
        lastAdUnit = unit;
    }

    public void setLastPlacement(String place) {
        lastPlacement = place;
    }

    /** The id this install shows to the ad service, kept across launches. */
    public String getUserId() {
        android.content.SharedPreferences prefs = getActivity().getSharedPreferences("ad_host", 0);
        String id = prefs.getString("user_id", null);
        // The first call on an install draws a random UUID and saves it. apply() writes in the
        // background, but the value is already readable, so later calls get the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", id).apply();
        }
        return id;
    }

    public String getSessionKey() {
        return sessionId;
    }

    public void setConsentState(boolean granted) {
        consent = granted;
    }

    public void recordClick(AdUnit adUnit) {
        FlutterBridge.sendAfterClick(adUnit);
    }

    public void reportClick(AdUnit adUnit) {
        // Same as recordClick; a subclass that overrides recordClick changes both.
        recordClick(adUnit);
    }

    public void notifyShown(AdUnit adUnit) {
        FlutterBridge.sendAfterView(adUnit);
    }

    public void setLoadResult(boolean loaded, AdUnit adUnit) {
        // A null unit sends no load status.
        if (adUnit != null) FlutterBridge.sendPlacementLoadStatus(loaded, adUnit);
    }

    public void updateAdState(boolean loaded, AdUnit adUnit) {
        // Forwards to setLoadResult, so a null unit sends nothing here either.
        setLoadResult(loaded, adUnit);
    }

    /** An interstitial could not be displayed: the game hears of it and the retry counters start over. */
    public void resetDisplay() {
        retryCount = 0;
        loadRetries = 0;
        FlutterBridge.sendViewFail(1);
    }

    /** A message to the Flutter side, as FlutterBridge builds them, with the given fields added. */
    public JSONObject createEvent(String method, JSONObject fields) {
        JSONObject event = new JSONObject();
        try {
            event.put("route", "mediation");
            event.put("action", "flutterNativeCall");
            event.put("method", method);
            if (fields != null) {
                // Fields are copied after the three base keys, so a field named "route", "action"
                // or "method" replaces that base value.
                for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    event.put(key, fields.get(key));
                }
            }
        } catch (Exception e) {
            // A failed put leaves the event with the keys added so far; it is still returned,
            // never null.
            e.printStackTrace();
        }
        return event;
    }
}
