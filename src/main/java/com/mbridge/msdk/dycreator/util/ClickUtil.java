package com.mbridge.msdk.dycreator.util;

import android.view.View;

import com.mbridge.msdk.dycreator.model.effect.SplashEffectData;

public final class ClickUtil {
    private ClickUtil() {
    }

    /**
     * A click counts only on a visible, enabled view of a splash that has data to record it in.
     */
    public static boolean isValidClick(View view, SplashEffectData data) {
        // The null checks come first, so a null view or null data returns false before the view is
        // called. INVISIBLE and GONE both fail.
        return view != null && data != null && view.getVisibility() == View.VISIBLE && view.isEnabled();
    }
}
