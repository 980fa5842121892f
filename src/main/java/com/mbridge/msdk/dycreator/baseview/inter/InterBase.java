package com.mbridge.msdk.dycreator.baseview.inter;

/**
 * A dynamically built view that names the click strategy it uses ("close", "download", ...).
 */
public interface InterBase {
    /**
     * May be null when no strategy has been set on the view.
     */
    String getStrategyDes();
}
