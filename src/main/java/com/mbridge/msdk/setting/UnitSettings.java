package com.mbridge.msdk.setting;

/**
 * Settings the ad service gives an app: whether the feedback button is on (0 is off), and how
 * long cached campaigns stay fresh and how long they are kept after that, both in seconds.
 */
public final class UnitSettings {
    private final int feedbackSwitch;
    /**
     * In seconds, so 3600 is one hour; Campaign timestamps are in milliseconds and need converting
     * before any comparison.
     */
    private final long validCacheTime;
    /**
     * Counted after the valid time ends, so 3600 and 86400 keep a campaign 90000 seconds in all.
     */
    private final long longTermCacheTime;

    public UnitSettings(int feedbackSwitch, long validCacheTime, long longTermCacheTime) {
        this.feedbackSwitch = feedbackSwitch;
        this.validCacheTime = validCacheTime;
        this.longTermCacheTime = longTermCacheTime;
    }

    public final int getFeedbackSwitch() {
        return feedbackSwitch;
    }

    public final long getValidCacheTime() {
        return validCacheTime;
    }

    public final long getLongTermCacheTime() {
        return longTermCacheTime;
    }
}
