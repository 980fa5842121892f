package com.mbridge.msdk.dycreator.baseview;

import android.content.Context;
import android.widget.TextView;

import com.mbridge.msdk.dycreator.baseview.inter.InterBase;

/**
 * The countdown of a splash ad; clicking it skips the ad when the effect data allows.
 */
public class MBCountDownView extends TextView implements InterBase {
    private String strategyDes;

    public MBCountDownView(Context context) {
        super(context);
    }

    /**
     * Names the click strategy that InterBase reports for this view. It is null until set.
     */
    public void setStrategyDes(String strategyDes) {
        this.strategyDes = strategyDes;
    }

    @Override
    public String getStrategyDes() {
        return strategyDes;
    }
}
