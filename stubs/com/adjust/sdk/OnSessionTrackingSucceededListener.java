// Stand-in for the attribution service's SDK (com.adjust.sdk): told when a session was tracked.
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccess);
}
