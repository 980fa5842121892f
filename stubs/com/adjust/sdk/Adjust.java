// Stand-in for the attribution service's SDK (com.adjust.sdk.Adjust), no service behind it: the first
// resume tracks a session on this device (a made-up device id) and reports it to the session listener;
// a deferred deeplink, when the setting "adjust.deferredDeeplink" names one, goes to the deeplink
// listener and is opened only when it returns true. Resume and pause mark the session's foreground time.
package com.adjust.sdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Adjust {
    private static AdjustConfig config;
    private static boolean sessionTracked;
    private static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        sessionTracked = false;
        resumed = false;
        Log.i("Adjust", "started: " + adjustConfig.environment + " " + adjustConfig.urlStrategy);
    }

    public static void onResume() {
        if (config == null || resumed) return;
        resumed = true;
        Log.i("Adjust", "resumed");
        if (sessionTracked) return;
        sessionTracked = true;
        AdjustSessionSuccess success = new AdjustSessionSuccess();
        success.message = "Session tracked";
        success.adid = UUID.nameUUIDFromBytes(config.context.getPackageName().getBytes()).toString().replace("-", "");
        success.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        if (config.sessionSuccessListener != null) config.sessionSuccessListener.onFinishedSessionTrackingSucceeded(success);
        String deeplink = System.getProperty("adjust.deferredDeeplink");
        if (deeplink != null && config.deeplinkListener != null) {
            Uri uri = Uri.parse(deeplink);
            boolean launch = config.deeplinkListener.launchReceivedDeeplink(uri);
            Log.i("Adjust", "deferred deeplink " + deeplink + (launch ? " opened" : " left to the app"));
            if (launch) config.context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void onPause() {
        if (config == null || !resumed) return;
        resumed = false;
        Log.i("Adjust", "paused");
    }
}
