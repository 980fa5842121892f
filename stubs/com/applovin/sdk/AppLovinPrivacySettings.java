// Stand-in for the ad service's SDK (com.applovin): the user's privacy choices, kept on the device.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static final String PREFS = "applovin.privacy";

    public static void setHasUserConsent(boolean consent, Context context) {
        context.getSharedPreferences(PREFS, 0).edit().putBoolean("consent", consent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(PREFS, 0).getBoolean("consent", false);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        context.getSharedPreferences(PREFS, 0).edit().putBoolean("do_not_sell", doNotSell).apply();
    }
}
