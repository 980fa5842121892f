package com.mbridge.msdk.foundation.tools;

import android.util.Log;

/**
 * SDK log output through android.util.Log; an empty tag is logged under the SDK's own tag.
 */
public final class LogUtil {
    private static final String DEFAULT_TAG = "MBridgeSDK";

    private LogUtil() {
    }

    public static void log(String tag, String message) {
        // A null message is logged as the text "null", and a null or empty tag falls back to
        // DEFAULT_TAG.
        Log.i(tag == null || tag.isEmpty() ? DEFAULT_TAG : tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag == null || tag.isEmpty() ? DEFAULT_TAG : tag, String.valueOf(message));
    }
}
