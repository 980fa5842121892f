/*
 * Holds five settings read from app resources in one lazily created instance per process. The
 * first getInstance call loads them, and refresh reloads them into the same fields. The getters
 * return whatever the last refresh read.
 */
package in.mellavo;

import android.content.res.Resources;

import util.TimeUtil;

/**
 * The app's SDK settings, read from its resources (values/game.xml); refresh reads them again.
 */
public class SdkConfig {

    private static SdkConfig instance;
    private int flagB;
    private int flagS;
    private int flagK;
    private String environment;
    private boolean secondRewardedVideo;

    public static SdkConfig getInstance() {
        // The first call loads the values through refresh. refresh reads resources from the
        // activity that TimeUtil.getActivity returns, so an activity must be available at that
        // point.
        if (instance == null) {
            instance = new SdkConfig();
            instance.refresh();
        }
        return instance;
    }

    public void refresh() {
        Resources res = TimeUtil.getActivity().getResources();
        flagB = res.getInteger(R.integer.sdk_flag_b);
        flagS = res.getInteger(R.integer.sdk_flag_s);
        flagK = res.getInteger(R.integer.sdk_flag_k);
        environment = res.getString(R.string.sdk_environment);
        secondRewardedVideo = res.getBoolean(R.bool.use_second_rewarded_video);
    }

    public int getFlagB() {
        return flagB;
    }

    public int getFlagS() {
        return flagS;
    }

    public int getFlagK() {
        return flagK;
    }

    public String getEnvironment() {
        return environment;
    }

    public boolean useSecondRewardedVideo() {
        return secondRewardedVideo;
    }
}
