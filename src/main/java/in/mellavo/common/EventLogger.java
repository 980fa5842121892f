package in.mellavo.common;

import android.util.Log;

/**
 * Writes the app's tracking events to the log, one line per event with its nine fields joined by '|'.
 */
public class EventLogger {

    /**
     * String.join writes a null field as "null", so all nine positions stay in place and a reader
     * can split the line on '|'.
     */
    public static void logEvent(String category, String action, String label, String value, String data,
            String info, String extra1, String extra2, String extra3) {
        Log.i("wordsearch", "event: " + String.join("|", category, action, label, value, data, info, extra1, extra2, extra3));
    }

    /**
     * Events with detail beyond the usual tracking; written like logEvent, marked as detailed.
     */
    public static void logEventDetailed(String category, String action, String label, String value, String data,
            String info, String extra1, String extra2, String extra3) {
        Log.i("wordsearch", "event detailed: " + String.join("|", category, action, label, value, data, info, extra1, extra2, extra3));
    }

    /**
     * Same output as logEvent, with the same argument order.
     */
    public static void log(String category, String action, String label, String value, String data,
            String info, String extra1, String extra2, String extra3) {
        logEvent(category, action, label, value, data, info, extra1, extra2, extra3);
    }
}
