package audio;

import android.util.Log;

/**
 * The game's audio ads: they may play only with the user's consent and only while the game is in
 * the foreground.
 */
public class AudioAdsManager {

    private static AudioAdsManager instance;
    private boolean consent = false;
    private boolean resumed = false;

    public static AudioAdsManager getInstance() {
        // Created on first use. Both flags start false, so nothing may play until consent is given
        // and the activity has resumed.
        if (instance == null) instance = new AudioAdsManager();
        return instance;
    }

    public void setConsent(boolean granted) {
        consent = granted;
        Log.d("wordsearch", "audio ads: consent " + granted);
    }

    public void onActivityStateChange(boolean isResumed) {
        resumed = isResumed;
        Log.d("wordsearch", "audio ads: " + (canPlay() ? "may play" : "paused"));
    }

    private boolean canPlay() {
        return consent && resumed;
    }
}
