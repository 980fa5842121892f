package util;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Device time in seconds and the activity currently in the foreground.
 */
public class TimeUtil {

    private static Activity activity;

    public static long currentTime() {
        // Integer division drops the fraction: 1999 ms becomes 1 s.
        return System.currentTimeMillis() / 1000;
    }

    /** Now, in seconds. */
    public static long now() {
        return currentTime();
    }

    /** Now, in milliseconds. */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** Seconds since the device booted. */
    public static long elapsedSeconds() {
        // Unlike currentTime, this does not jump when the user changes the clock.
        return SystemClock.elapsedRealtime() / 1000;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    /**
     * Clears the current activity only when it is the one being destroyed.
     */
    public static void clearActivity(Activity destroyed) {
        // Reference comparison, so destroying an older activity after a newer one was set leaves
        // the newer one.
        if (activity == destroyed) activity = null;
    }

    public static Activity getActivity() {
        return activity;
    }
}
