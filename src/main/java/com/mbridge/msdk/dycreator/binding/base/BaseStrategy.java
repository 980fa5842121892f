package com.mbridge.msdk.dycreator.binding.base;

import android.view.View;

import com.mbridge.msdk.dycreator.model.effect.SplashEffectData;

/**
 * What a click on a splash view does: each strategy hands its own action to the splash data.
 */
public abstract class BaseStrategy {
    protected abstract String getAction();

    public void bindClickData(View view, SplashEffectData data) {
        // With null data a click does nothing. The action is only passed on, and SplashEffectData
        // drops it when no listener is set.
        if (data != null) {
            data.notifyAction(getAction(), view);
        }
    }
}
