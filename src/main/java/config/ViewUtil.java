package config;

import android.content.Context;
import android.view.View;

/**
 * Remembers the ad view last made, whose context is the activity the ads show on.
 */
public class ViewUtil {

    /**
     * Only the last registered view is kept, and registering null clears it.
     */
    private static View view;

    public static void register(View adView) {
        view = adView;
    }

    public static Context getContext() {
        return view == null ? null : view.getContext();
    }
}
