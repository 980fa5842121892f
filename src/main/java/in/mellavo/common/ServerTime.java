/*
 * Estimates server time by tying one server timestamp to the device's elapsed realtime clock.
 * pingServer sends a user/ping request, and the reply handler stores the timestamp, the elapsed
 * reading and the boot count in memory and in SharedPreferences. getServerTime loads that anchor
 * from preferences when memory has none, and drops it through resetIfStale if it belongs to
 * another boot or lies ahead of the clock. It then adds the elapsed seconds since the anchor; with
 * no anchor it returns local time. The other methods reach preferences through appContext, so
 * setAppContext must be called first.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

import util.TimeUtil;

public class ServerTime {

    private static Context appContext;
    /**
     * A value of -1 means nothing has been loaded in this process yet. A value of 0 means there is
     * no usable anchor, either after reset or because nothing was stored.
     */
    private static long lastSyncedServerTime = -1;
    private static long lastSyncedElapsedTime = -1;
    /**
     * This is set only after a reply has been stored and is never cleared, so no further pings are
     * sent for the rest of the process.
     */
    private static boolean serverTimeSynced = false;

    public static void pingServer() {
        // pings until one sync has succeeded; until then local time is used
        if (!serverTimeSynced) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                JSONObject json = new JSONObject();
                json.put("c", "user");
                json.put("a", "ping");
                params.put("data", json.toString());
                // The URL comes from the timeServerUrl system property, falling back to the
                // built-in address.
                ApiClient client = new ApiClient(System.getProperty("timeServerUrl", "https://time.server.example/login/rest"));
                ApiClient.setContext(appContext);
                client.setResponseHandler(new PingResponseHandler());
                client.request("user", "ping", params);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }
    }

    public static class PingResponseHandler extends ApiClient.ResponseHandler {
        @Override
        void onPingResponse(String response) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing or non-numeric ts throws before any field changes, so the previous
                // anchor is kept.
                lastSyncedServerTime = Long.parseLong(json.getString("ts"));
                // The elapsed reading is taken when the reply is handled; request travel time is
                // not subtracted.
                lastSyncedElapsedTime = SystemClock.elapsedRealtime();

                SharedPreferences prefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing first removes any old keys before the three new values are written.
                editor.clear();
                editor.putLong("last_synced_server_time", lastSyncedServerTime);
                editor.putLong("last_synced_elapsed_time", lastSyncedElapsedTime);
                // The boot count lets resetIfStale tell whether the stored elapsed reading comes
                // from the current boot.
                editor.putInt("last_synced_boot_count", bootCount());
                editor.apply();
                serverTimeSynced = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("wordsearch", "Server Time Error Logs: " + e.toString());
            }
        }

        @Override
        void onPingError(VolleyError error) {
            // errors are ignored
        }
    };

    public static long getServerTime() {
        // A missing key reads as 0, which the check below treats as having no anchor.
        if (lastSyncedServerTime == -1 || lastSyncedElapsedTime == -1) {
            SharedPreferences prefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
            lastSyncedServerTime = prefs.getLong("last_synced_server_time", 0);
            lastSyncedElapsedTime = prefs.getLong("last_synced_elapsed_time", 0);
            resetIfStale();
        }
        if (lastSyncedServerTime == 0) {
            // we don't have a valid value - so returning local time
            return TimeUtil.currentTime();
        }
        long currentElapsedTime = SystemClock.elapsedRealtime();
        // Both elapsed readings are cut to whole seconds before subtracting. Example: an anchor of
        // 1000000 taken at 5500 ms, read at 65400 ms, gives 1000000 + (65 - 5) = 1000060.
        long serverTime = lastSyncedServerTime + ((currentElapsedTime / 1000) - (lastSyncedElapsedTime / 1000));
        return serverTime;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Writes 0 instead of -1, so later getServerTime calls skip reloading and return local time
     * until a new reply is stored. The clear also removes the stored boot count.
     */
    public static void reset() {
        lastSyncedServerTime = 0;
        lastSyncedElapsedTime = 0;

        SharedPreferences prefs = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putLong("last_synced_server_time", lastSyncedServerTime);
        editor.putLong("last_synced_elapsed_time", lastSyncedElapsedTime);
        editor.apply();
    }

    private static int bootCount() {
        // Returns 0 where the global setting is absent.
        return Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    private static void resetIfStale() {
        // elapsedRealtime restarts from zero at boot, so a sync point stored in another boot, or
        // later than the current clock, cannot anchor the offset.
        int syncedBootCount = appContext.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).getInt("last_synced_boot_count", 0);
        // Example: an anchor stored at 900000 ms, read after a reboot at 30000 ms, lies ahead of
        // the clock, so reset runs even when both boot counts read 0.
        if (lastSyncedServerTime != -1 && lastSyncedElapsedTime != -1 && (syncedBootCount != bootCount() || lastSyncedElapsedTime > SystemClock.elapsedRealtime())) {
            // This is a stale value. Reset
            reset();
        }
    }
}
