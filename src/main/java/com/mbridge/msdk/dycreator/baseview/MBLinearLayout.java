/*
 * Layout that stores the raw screen position of every touch event it receives. It also carries a
 * strategy description, which InterBase exposes.
 */
package com.mbridge.msdk.dycreator.baseview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.mbridge.msdk.dycreator.baseview.inter.InterBase;

/**
 * A linear layout of a splash ad that remembers where on the screen it was last touched.
 */
public class MBLinearLayout extends LinearLayout implements InterBase {
    private String strategyDes;
    private float xInScreen;
    private float yInScreen;

    public MBLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The position is stored before super runs, so it is kept even when a child consumes the
        // event; each later event overwrites it.
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        return super.dispatchTouchEvent(event);
    }

    public void setStrategyDes(String strategyDes) {
        this.strategyDes = strategyDes;
    }

    @Override
    public String getStrategyDes() {
        return strategyDes;
    }

    /**
     * Zero until the first touch reaches this layout.
     */
    public float getxInScreen() {
        return xInScreen;
    }

    public float getyInScreen() {
        return yInScreen;
    }
}
