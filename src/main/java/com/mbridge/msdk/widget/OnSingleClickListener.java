package com.mbridge.msdk.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through per interval, so a double tap acts once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    /**
     * In milliseconds. A click within 500 ms of the last accepted one is dropped.
     */
    private static final long MIN_CLICK_INTERVAL = 500;
    /**
     * Negative means no click yet, so the first click always passes.
     */
    private long lastClickTime = -1;

    protected abstract void onSingleClick(View view);

    @Override
    public final void onClick(View view) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the interval.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime < 0 || now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick(view);
        }
    }
}
