/*
 * Starts the launcher activity under Robolectric and checks start-up tracking, channel calls and
 * the server-time sync. call dispatches a MethodCall on the activity's channel and collects the
 * reply, and log joins every captured log line; AdMediationTest reuses both. restart clears
 * ServerTime's in-memory sync through reflection, so the next read depends on the stored
 * preferences. settle alternates short real sleeps with main-looper idling, so replies from
 * network threads reach the main thread. The ping tests point the app at a local HTTP server
 * through the timeServerUrl system property and clear it in finally.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import timeserver.TimeServer;
import util.TimeUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /** Calls the launcher's channel as the Flutter side does; returns what came back. */
    static List<Object> call(MainActivity activity, String method, Object args) {
        // Replies land here as the success value, "error " plus the message, or "notImplemented";
        // a handler that answers only after dispatch returns leaves the list empty.
        List<Object> back = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().dispatch(MainActivity.CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
            public void success(Object result) { back.add(result); }
            public void error(String code, String message, Object details) { back.add("error " + message); }
            public void notImplemented() { back.add("notImplemented"); }
        });
        return back;
    }

    static String log() {
        StringBuilder all = new StringBuilder();
        // Writes one "tag: message" line per item, in log order, so tests can match across lines
        // with contains or (?s) regexes.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) all.append(item.tag).append(": ").append(item.msg).append('\n');
        return all.toString();
    }

    /** As after a process restart: nothing synced in memory. */
    private static void restart() throws Exception {
        // Sets both sync fields to -1 and serverTimeSynced to false before setAppContext runs, so
        // what follows comes from the preferences alone.
        for (String name : new String[] {"lastSyncedServerTime", "lastSyncedElapsedTime"}) {
            Field f = ServerTime.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(null, -1);
        }
        Field synced = ServerTime.class.getDeclaredField("serverTimeSynced");
        synced.setAccessible(true);
        synced.setBoolean(null, false);
        ServerTime.setAppContext(RuntimeEnvironment.getApplication());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // The sleep gives background threads time to post, and the idle then runs what they
            // posted; 40 rounds take about one second.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void appStartsAndTracksTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // About a second, so that the ping, with no server answering, has logged its failure.
        settle(40);
        assertTrue(log().contains("api user/ping failed"));
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertSame(controller.get(), TimeUtil.getActivity());
        assertTrue(log().contains("Adjust: resumed"));
        // Expects a session event whose fields include a 32-character word, an ISO-style date-time
        // and a number, followed by an empty field, 0, and another empty field.
        assertTrue(log().matches("(?s).*wordsearch: event: pii_debug_adjust\\|session_success\\|Session tracked\\|\\w{32}\\|\\d{4}-\\d\\d-\\d\\dT[^|]+\\|\\d+\\|\\|0\\|\n.*"));
        controller.pause();
        assertTrue(log().contains("Adjust: paused"));
        controller.stop().destroy();
        // Destroying the activity clears the one held by TimeUtil.
        assertNull(TimeUtil.getActivity());
    }

    @Test
    public void deferredDeeplinkIsLeftToTheApp() {
        // Set only for this start and cleared in finally, so no other test sees a deferred
        // deeplink.
        System.setProperty("adjust.deferredDeeplink", "wordsearch://puzzle/7");
        try {
            Robolectric.setupActivity(MainActivity.class);
        } finally {
            System.clearProperty("adjust.deferredDeeplink");
        }
        assertTrue(log().contains("deferred deeplink wordsearch://puzzle/7 left to the app"));
        // The deeplink is logged, yet no activity is started for it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void channelCallsReachTheApp() throws Exception {
        restart();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With nothing synced, the server time equals TimeUtil.currentTime() within 1.
        assertEquals(TimeUtil.currentTime(), (long) (Long) call(activity, "getServerTime", null).get(0), 1);
        assertEquals("notImplemented", call(activity, "noSuchMethod", null).get(0));
    }

    @Test
    public void pingStoresServerTimeThatAdvancesUntilReset() throws Exception {
        // The test expects the synced time to read TimeUtil.currentTime() plus 1000, within 3.
        TimeServer server = new TimeServer(1000);
        System.setProperty("timeServerUrl", server.url());
        try {
            restart();
            call(Robolectric.setupActivity(MainActivity.class), "pingServer", null);
            // until the app has stored the answer (Volley hands it to the main thread later)
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0);
            // Polls for up to 400 rounds, about 10 seconds, until the synced time appears in the
            // preferences, where 0 means not yet written.
            for (int i = 0; i < 400 && prefs.getLong("last_synced_server_time", 0) == 0; i++) settle(1);
        } finally {
            System.clearProperty("timeServerUrl");
            server.stop();
        }
        long synced = ServerTime.getServerTime();
        assertEquals(TimeUtil.currentTime() + 1000, synced, 3);
        // Seven seconds of elapsed clock add exactly 7 to the server time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        assertEquals(synced + 7, ServerTime.getServerTime());
        // reset drops the sync, so the time falls back to the local value.
        ServerTime.reset();
        assertEquals(TimeUtil.currentTime(), ServerTime.getServerTime(), 1);
    }

    @Test
    public void failedPingLeavesLocalTime() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Status 500 with a five-byte body, which the failure log reports as Volley's
            // ServerError.
            exchange.sendResponseHeaders(500, 5);
            exchange.getResponseBody().write("error".getBytes());
            exchange.close();
        });
        failing.start();
        // The port is the one the system picked for the server created above.
        System.setProperty("timeServerUrl", "http://127.0.0.1:" + failing.getAddress().getPort() + "/login/rest");
        try {
            restart();
            // Called directly rather than through the channel; settle(40) waits for the failure to
            // be logged.
            ServerTime.pingServer();
            settle(40);
        } finally {
            System.clearProperty("timeServerUrl");
            failing.stop(0);
        }
        assertTrue(log().contains("api user/ping failed: com.android.volley.ServerError"));
        assertEquals(TimeUtil.currentTime(), ServerTime.getServerTime(), 1);
    }

    @Test
    public void storedSyncPointIsUsedUnlessFromBeforeReboot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Advances the elapsed clock by 10 seconds, so that now - 3000 is a positive elapsed
        // value.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        long now = SystemClock.elapsedRealtime();
        app.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).edit()
                .putLong("last_synced_server_time", 5000).putLong("last_synced_elapsed_time", now - 3000).commit();
        restart();
        // Synced at 5000 with 3000 ms of elapsed time since, so the read is 5000 + 3 = 5003.
        assertEquals(5003, ServerTime.getServerTime());

        // A stored elapsed time 60 seconds ahead of now is refused: local time is used, and the
        // stored server time is rewritten as 0.
        app.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).edit()
                .putLong("last_synced_elapsed_time", now + 60000).commit();
        restart();
        assertEquals(TimeUtil.currentTime(), ServerTime.getServerTime(), 1);
        assertEquals(0, app.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).getLong("last_synced_server_time", -1));

        // rebooted since, and up longer now than at the sync
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // The same values that were accepted in the first case, yet local time is now used because
        // BOOT_COUNT reads 1.
        app.getSharedPreferences("in.mellavo.wordsearch.serverTimePrefs", 0).edit()
                .putLong("last_synced_server_time", 5000).putLong("last_synced_elapsed_time", now - 3000).commit();
        restart();
        assertEquals(TimeUtil.currentTime(), ServerTime.getServerTime(), 1);
    }
}
