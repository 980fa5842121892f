package com.mbridge.msdk.foundation.tools;

import android.content.Context;

public final class ViewUtil {
    private ViewUtil() {
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to the nearest pixel.
     */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero. For example, 10dp at density 2.75 is 27.5 + 0.5, which gives
        // 28, and -1.3dp at density 2 is -2.6 - 0.5, which gives -3. Context must not be null.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }
}
