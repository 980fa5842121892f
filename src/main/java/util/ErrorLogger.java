package util;

import android.util.Log;

import in.mellavo.common.EventLogger;

/**
 * Logs a caught exception and reports it as an "exception" event.
 */
public class ErrorLogger {

    public static void log(Exception e) {
        Log.e("wordsearch", "exception: " + e, e);
        StackTraceElement[] trace = e.getStackTrace();
        // An exception with no stack frames reports an empty location instead of failing on
        // trace[0].
        EventLogger.logEvent("exception", "", e.toString(), trace.length > 0 ? trace[0].toString() : "", "", "", "", "", "");
    }
}
