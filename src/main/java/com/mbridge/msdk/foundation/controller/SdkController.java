package com.mbridge.msdk.foundation.controller;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds what the SDK was started with: the app id, the application context, the context the host
 * handed in, and the activity currently showing an ad.
 */
public final class SdkController {
    private static final SdkController instance = new SdkController();
    /**
     * These fields are volatile so values written by init are seen on other threads. They are set
     * one at a time, not together.
     */
    private volatile String appId;
    private volatile Context context;
    private volatile Context hostContext;
    /**
     * Weak, so the activity can still be collected. get() may return null once it is gone.
     */
    private volatile WeakReference<Activity> activityReference;

    private SdkController() {
    }

    public static SdkController getInstance() {
        return instance;
    }

    /**
     * Starts the SDK for an app id; the given context is kept as the host context and its
     * application context as the SDK context.
     */
    public final void init(Context hostContext, String appId) {
        this.hostContext = hostContext;
        // Calls getApplicationContext on the given context, so init with null throws.
        this.context = hostContext.getApplicationContext();
        this.appId = appId;
    }

    public final void setActivity(Activity activity) {
        // Null clears the reference instead of wrapping null.
        this.activityReference = activity != null ? new WeakReference<>(activity) : null;
    }

    public final String getAppId() {
        return appId;
    }

    public final Context getContext() {
        return context;
    }

    public final Context getHostContext() {
        return hostContext;
    }

    /**
     * Null when no activity has been set.
     */
    public final WeakReference<Activity> getActivityReference() {
        return activityReference;
    }
}
