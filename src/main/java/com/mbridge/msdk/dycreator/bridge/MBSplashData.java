package com.mbridge.msdk.dycreator.bridge;

import com.mbridge.msdk.dycreator.model.effect.SplashEffectData;

/**
 * Splash data that also records the last click: its screen position and the kind of view clicked
 * (1 a relative layout, 0 a linear layout).
 */
public class MBSplashData extends SplashEffectData {
    private float xInScreen;
    private float yInScreen;
    /**
     * Stays -1 until a click is recorded, which sets it apart from the 1 and 0 above.
     */
    private int clickType = -1;

    public float getxInScreen() {
        return xInScreen;
    }

    public void setxInScreen(float xInScreen) {
        this.xInScreen = xInScreen;
    }

    public float getyInScreen() {
        return yInScreen;
    }

    public void setyInScreen(float yInScreen) {
        this.yInScreen = yInScreen;
    }

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }
}
