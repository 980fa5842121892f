/*
 * Click strategy whose bindClickData passes the action "activity" to the splash data.
 */
package com.mbridge.msdk.dycreator.binding.strategy;

import com.mbridge.msdk.dycreator.binding.base.BaseStrategy;

public final class ActivityStrategy extends BaseStrategy {
    @Override
    protected final String getAction() {
        return "activity";
    }
}
