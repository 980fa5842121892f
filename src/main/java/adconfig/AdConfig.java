package adconfig;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import app.mediation.FlutterBridge;
import in.mellavo.common.EventLogger;
import util.TimeUtil;

/**
 * The ad settings of the game: which tracking is on, where the banner goes, and the user's consent
 * choice, kept on the device so that a later start initializes the ad units without asking again.
 */
public class AdConfig {

    /** Per placement: whether its ad is playing (a ready ad is then loaded again). */
    public static final HashMap<String, Boolean> playingFlags = new HashMap<>();
    /**
     * Stays false until prepare() finds a stored consent.
     */
    private static boolean autoInit = false;
    private static boolean sessionStart = true;
    private static RelativeLayout rootLayout;

    static {
        // Every placement starts as not playing; lookups must use these exact names.
        for (String name : new String[] {"VIDEO_1", "VIDEO_2", "INTERSTITIAL", "RV_BACKFILL", "BANNER"}) {
            playingFlags.put(name, false);
        }
    }

    /** Reads the stored consent: a choice made on an earlier start lets the ad units start at once. */
    public static void prepare() {
        Activity activity = TimeUtil.getActivity();
        // Any stored choice counts, granted or refused. With no activity, autoInit is false.
        autoInit = activity != null && activity.getSharedPreferences("ad_config", 0).contains("consent");
    }

    public static void saveConsent(boolean granted) {
        // Requires TimeUtil.getActivity() to be non-null. apply() writes in the background.
        TimeUtil.getActivity().getSharedPreferences("ad_config", 0).edit().putBoolean("consent", granted).apply();
    }

    public static boolean isAutoInit() {
        return autoInit;
    }

    /** True for the first configuration of this process only. */
    public static boolean isSessionStart() {
        // Reading clears the flag, so the second and later calls return false.
        boolean first = sessionStart;
        sessionStart = false;
        return first;
    }

    public static boolean isMemoryTracking() {
        return true;
    }

    public static boolean isSoundTracking() {
        return true;
    }

    public static boolean isDetailedLogging() {
        return true;
    }

    public static boolean isAutoLoad() {
        return true;
    }

    public static boolean isBannerAttached() {
        return false;
    }

    public static boolean isFullscreen() {
        return false;
    }

    /** The banner goes to the top unless the game keeps it at the bottom. */
    public static boolean isBannerTop() {
        return !FlutterBridge.isBottomPosition();
    }

    public static String getMediationType() {
        return "max";
    }

    /** A full-size layout over the activity's content that banners can be placed in. */
    public static RelativeLayout getRootLayout() {
        FrameLayout content = FlutterBridge.getContentFrameLayout();
        // A new layout is made when the content view changed, for example after the activity was
        // recreated, so the banner never sits in a detached layout.
        if (rootLayout == null || rootLayout.getParent() != content) {
            rootLayout = new RelativeLayout(content.getContext());
            content.addView(rootLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return rootLayout;
    }

    /** A full-screen ad closed: the game hears of it. */
    public static void onHidden() {
        FlutterBridge.sendAdDismissed("INTERSTITIAL");
    }

    public static void logImpression(String networkPlacement, String placement, String adUnitId, String network,
            String revenue, String format) {
        EventLogger.logEvent("ad_impression", placement, networkPlacement, adUnitId, network, revenue, format, "", "");
    }
}
