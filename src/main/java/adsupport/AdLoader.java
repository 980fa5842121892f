package adsupport;

import android.app.Activity;
import android.util.Log;

/**
 * The mediator's loader: started with the mediator, ready once it has an activity to load for. While
 * it is started and ready, requests go through AdCallbackHandler and AdStatsHolder, which count them.
 */
public class AdLoader {

    private boolean started = false;
    private Activity activity;

    public void start() {
        // Only sets the flag; nothing is loaded.
        started = true;
    }

    public void load(Activity target) {
        // Records the activity only; no ad is requested here.
        activity = target;
        Log.d("wordsearch", "mediation log: loader ready for " + target.getClass().getSimpleName());
    }

    public boolean isReady() {
        // False until load is called and once the activity is finishing.
        return activity != null && !activity.isFinishing();
    }

    public boolean isEnabled() {
        return started;
    }

    /**
     * Same as isReady.
     */
    public boolean isLoaderReady() {
        return isReady();
    }

    /**
     * Same as isEnabled.
     */
    public boolean isLoaderEnabled() {
        return isEnabled();
    }
}
