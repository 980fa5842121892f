package com.mbridge.msdk.dycreator.model.effect;

/**
 * How a splash ad behaves: whether its countdown may be clicked to skip it.
 */
public final class EffectData {
    /**
     * Fixed at construction, since there is no setter.
     */
    private final boolean canSkip;

    public EffectData(boolean canSkip) {
        this.canSkip = canSkip;
    }

    public final boolean isCanSkip() {
        return canSkip;
    }
}
