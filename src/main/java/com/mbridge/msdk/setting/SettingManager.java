package com.mbridge.msdk.setting;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings per app id as received from the ad service, and the defaults used before any arrive:
 * feedback on, campaigns fresh for an hour and kept a day.
 */
public final class SettingManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final SettingManager instance = new SettingManager();
    /**
     * ConcurrentHashMap rejects null keys and values, so setSettings throws NullPointerException
     * for a null app id or null settings.
     */
    private final ConcurrentHashMap<String, UnitSettings> settings = new ConcurrentHashMap<>();
    /**
     * Feedback on (1), fresh for 3600 s (one hour), kept 86400 s (one day).
     */
    private final UnitSettings defaultSettings = new UnitSettings(1, 3600, 86400);

    private SettingManager() {
    }

    public static SettingManager getInstance() {
        return instance;
    }

    public final void setSettings(String appId, UnitSettings unitSettings) {
        settings.put(appId, unitSettings);
    }

    /** The app's settings, or null when none were received for it. */
    public final UnitSettings getSettings(String appId) {
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        return appId == null ? null : settings.get(appId);
    }

    public final UnitSettings getDefaultSettings() {
        return defaultSettings;
    }
}
