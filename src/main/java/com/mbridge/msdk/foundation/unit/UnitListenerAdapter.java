package com.mbridge.msdk.foundation.unit;

import android.view.View;

import com.mbridge.msdk.foundation.tools.LogUtil;

/**
 * Turns clicks on a unit's feedback button into calls of the host's listener with the unit id; a
 * failing listener is logged, not passed on to the view.
 */
public final class UnitListenerAdapter implements View.OnClickListener {
    private final String unitId;
    private final UnitListener listener;

    public UnitListenerAdapter(String unitId, UnitListener listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        try {
            // A failure here, such as a NullPointerException from a null listener, is caught and
            // logged. An Error is not caught.
            listener.onClick(unitId);
        } catch (Exception e) {
            LogUtil.d("UnitListenerAdapter", "listener failed: " + e);
        }
    }
}
