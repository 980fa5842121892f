package com.mbridge.msdk.dycreator.model.effect;

import android.view.View;

/**
 * What a splash view's clicks act on: its effect data, and the listener that carries out the
 * actions the click strategies name.
 */
public class SplashEffectData {
    /** Carries out a splash action ("close", "download", ...) for the clicked view. */
    public interface OnActionListener {
        void onAction(String action, View view);
    }

    /**
     * Null until set, so callers of getEffectData must check for it.
     */
    private EffectData effectData;
    private OnActionListener actionListener;

    public EffectData getEffectData() {
        return effectData;
    }

    public void setEffectData(EffectData effectData) {
        this.effectData = effectData;
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void notifyAction(String action, View view) {
        // With no listener the action is dropped silently. Clicks before setOnActionListener do
        // nothing.
        if (actionListener != null) {
            actionListener.onAction(action, view);
        }
    }
}
