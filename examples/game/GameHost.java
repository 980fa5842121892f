package game;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import in.mellavo.common.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import timeserver.TimeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game app's host: starts the time server stand-in, then the app under Robolectric (GameApplication
 * and the launcher activity from the manifest), and plays the Flutter side: each stdin line
 * "method {json arguments}" goes over the launcher's method channel; the answers, what the app sends to
 * the Flutter side and the log are printed. About a quarter second passes after each line (an ad on
 * screen closes after a second). At the end of input the activity is paused and destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    public static void main(String[] a) throws Exception {
        // Port 0 lets the time server take any free port. Its URL reaches the app through a system
        // property set before the test starts.
        TimeServer timeServer = new TimeServer(0);
        System.setProperty("timeServerUrl", timeServer.url());
        // Sends the Robolectric log to stdout, so it prints with the answers.
        System.setProperty("robolectric.logging", "stdout");
        boolean ok = JUnitCore.runClasses(GameHost.class).wasSuccessful();
        timeServer.stop();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
        DartExecutor dart = app.get().getFlutterEngine().getDartExecutor();
        // The receiver is set before start, so messages the app sends to the Flutter side during
        // startup are printed too.
        dart.setDartReceiver((channel, call, callback) -> System.out.println("to flutter: " + call.method + " " + call.arguments));
        app.start().postCreate(null).resume().visible();
        // 40 rounds of 25 ms, about one second, for the startup network answers.
        settle(40);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // Everything after the first space is one JSON value. A line without a space sends
            // null arguments.
            Object args = space < 0 ? null : new JSONTokener(line.substring(space + 1)).nextValue();
            System.out.println("> " + line);
            dart.dispatch(MainActivity.CHANNEL, new MethodCall(method, args), new MethodChannel.Result() {
                public void success(Object result) { System.out.println("< " + method + ": " + result); }
                public void error(String code, String message, Object details) { System.out.println("< " + method + " error: " + code + " " + message); }
                public void notImplemented() { System.out.println("< " + method + ": not implemented"); }
            });
            // 10 rounds of 25 ms give the quarter second after each line.
            settle(10);
        }
        // 80 rounds, two seconds, are longer than the one second an ad stays on screen, so it has
        // closed before the pause.
        settle(80);
        app.pause();
        // One round after the pause lets the work posted by onPause run before destroy.
        settle(1);
        app.stop().destroy();
    }

    /** Lets network answers arrive and the main thread run what they post; the device clock moves on as time passes. */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(25);
            // The real sleep lets network threads answer. Idling the looper for the same 25 ms
            // moves the device clock along with them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
