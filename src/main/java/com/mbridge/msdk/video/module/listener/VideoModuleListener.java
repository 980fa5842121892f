package com.mbridge.msdk.video.module.listener;

/**
 * Hears a video module's events: an event code and what goes with it.
 */
public interface VideoModuleListener {
    /**
     * The type of value depends on the code: a String for EVENT_CLICK and 105, an int for 130.
     */
    void onEvent(int code, Object value);
}
