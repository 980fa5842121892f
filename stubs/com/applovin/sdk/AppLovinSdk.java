// Stand-in for the ad service's SDK (com.applovin): the SDK object. No service behind it: initialization finishes on
// the main thread and reports success; the ads come from the stand-in's house demand (see
// com.applovin.mediation.ads.AdService).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk sdk;
    private String userIdentifier;
    private String mediationProvider;

    public static AppLovinSdk getInstance(Context context) {
        if (sdk == null) sdk = new AppLovinSdk();
        return sdk;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("AppLovinSdk", "initialized, mediation provider " + getInstance(context).mediationProvider);
            // The country here is the device locale's; the real SDK reports one from its service.
            listener.onSdkInitialized(new AppLovinSdkConfiguration(Locale.getDefault().getCountry()));
        });
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger: provider " + mediationProvider + ", user " + userIdentifier);
    }
}
