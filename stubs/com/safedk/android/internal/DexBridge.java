// Stand-in for the ad-safety SDK's instrumentation hook (com.safedk.android.internal.DexBridge): it only
// notes that the application's onCreate began.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "app onCreate: " + context.getClass().getName());
    }
}
