package bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.mellavo.common.EventLogger;
import in.mellavo.common.MainActivity;

/**
 * Sends the app's messages (JSON strings) to the Flutter side over the launcher's method channel, as
 * method "nativeMessage", on the main thread as the engine requires.
 */
public class TrackingSender {

    /**
     * @param logged also write the message to the event log
     */
    public static void send(String data, boolean logged) {
        // With post false, a call made on the main thread delivers at once.
        send(data, logged, false);
    }

    /**
     * @param logged also write the message to the event log
     * @param post post to the main thread's queue even when already on it, so the message goes after
     *             the work in progress
     */
    public static void send(String data, boolean logged, boolean post) {
        if (logged) EventLogger.logEvent("tracking", "send", data, "", "", "", "", "", "");
        Runnable deliver = () -> {
            // Checked at delivery time, not when queued, because a posted message runs later.
            if (MainActivity.channel == null) {
                Log.w("wordsearch", "tracking: no channel to the Flutter side, dropped " + data);
                return;
            }
            MainActivity.channel.invokeMethod("nativeMessage", data);
        };
        // Runs inline only on the main looper without post. Otherwise it is queued on the main
        // looper.
        if (!post && Looper.myLooper() == Looper.getMainLooper()) deliver.run();
        else new Handler(Looper.getMainLooper()).post(deliver);
    }
}
