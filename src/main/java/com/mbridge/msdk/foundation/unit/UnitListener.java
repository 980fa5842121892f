package com.mbridge.msdk.foundation.unit;

/**
 * The host's listener for a unit's feedback button.
 */
public interface UnitListener {
    /**
     * Gets the unit id as the caller passed it, not the app id that an empty id maps to.
     */
    void onClick(String unitId);
}
