/*
 * Handles clicks on dynamically built splash views that implement InterBase. It ignores
 * countdown-view clicks when the effect data forbids skipping. For layout views it records the
 * click position and a click type into the shared MBSplashData. It then turns the view's strategy
 * description into a strategy object and lets that object bind the view and the splash data. Views
 * that are not InterBase, and descriptions that are empty or unknown, produce no action.
 */
package com.mbridge.msdk.dycreator.binding;

import android.text.TextUtils;
import android.view.View;

import com.mbridge.msdk.dycreator.baseview.MBCountDownView;
import com.mbridge.msdk.dycreator.baseview.MBLinearLayout;
import com.mbridge.msdk.dycreator.baseview.MBRelativeLayout;
import com.mbridge.msdk.dycreator.baseview.inter.InterBase;
import com.mbridge.msdk.dycreator.binding.base.BaseStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.ActivityStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.CloseStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.DownloadStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.FeedbackStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.NoticeStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.PermissionInfoStrategy;
import com.mbridge.msdk.dycreator.binding.strategy.PrivateAddressStrategy;
import com.mbridge.msdk.dycreator.bridge.MBSplashData;
import com.mbridge.msdk.dycreator.model.effect.SplashEffectData;
import com.mbridge.msdk.dycreator.util.ClickUtil;

public final class StrategyClickListener implements View.OnClickListener {
    /**
     * Passed to every strategy the listener creates; it may be null, in which case no coordinates
     * are recorded but a strategy can still be bound with null data.
     */
    private SplashEffectData splashData = null;

    public StrategyClickListener(SplashEffectData data) {
        splashData = data;
    }

    @Override
    public final void onClick(View view) {
        if (view != null && (view instanceof InterBase)) {
            // A null splash data or missing effect data lets a countdown click through; only an
            // explicit no-skip flag swallows the click before any coordinates or strategy are
            // touched.
            if ((view instanceof MBCountDownView) && this.splashData != null && this.splashData.getEffectData() != null && !this.splashData.getEffectData().isCanSkip()) {
                return;
            }
            // Coordinates are written only when ClickUtil accepts the click and the data is an
            // MBSplashData; a relative layout marks click type 1 here, while a linear layout marks
            // type 0 below.
            if (this.splashData != null && (view instanceof MBRelativeLayout) && ClickUtil.isValidClick(view, this.splashData) && (this.splashData instanceof MBSplashData)) {
                MBRelativeLayout mbRelativeLayout = (MBRelativeLayout) view;
                ((MBSplashData) this.splashData).setxInScreen(mbRelativeLayout.getxInScreen());
                ((MBSplashData) this.splashData).setyInScreen(mbRelativeLayout.getyInScreen());
                ((MBSplashData) this.splashData).setClickType(1);
            }
            if (this.splashData != null && (view instanceof MBLinearLayout) && ClickUtil.isValidClick(view, this.splashData) && (this.splashData instanceof MBSplashData)) {
                MBLinearLayout mbLinearLayout = (MBLinearLayout) view;
                ((MBSplashData) this.splashData).setxInScreen(mbLinearLayout.getxInScreen());
                ((MBSplashData) this.splashData).setyInScreen(mbLinearLayout.getyInScreen());
                ((MBSplashData) this.splashData).setClickType(0);
            }
            String strategyDes = ((InterBase) view).getStrategyDes();
            if (!TextUtils.isEmpty(strategyDes)) {
                StrategyFactory.getInstance();
                BaseStrategy baseStrategy = null;
                // Matching is exact and case-sensitive, so "Close" matches nothing, and "deeplink"
                // also leaves the strategy null; in both cases no binding runs.
                if (!TextUtils.isEmpty(strategyDes)) {
                    if (strategyDes.equals("close")) {
                        baseStrategy = new CloseStrategy();
                    } else if (strategyDes.equals("download")) {
                        baseStrategy = new DownloadStrategy();
                    } else if (strategyDes.equals("deeplink")) {
                        // deeplink clicks bind no strategy here
                    } else if (strategyDes.equals("activity")) {
                        baseStrategy = new ActivityStrategy();
                    }
                    if (strategyDes.equals("feedback")) {
                        baseStrategy = new FeedbackStrategy();
                    }
                    if (strategyDes.equals("notice")) {
                        baseStrategy = new NoticeStrategy();
                    }
                    if (strategyDes.equals("permissionInfo")) {
                        baseStrategy = new PermissionInfoStrategy();
                    }
                    if (strategyDes.equals("privateAddress")) {
                        baseStrategy = new PrivateAddressStrategy();
                    }
                }
                if (baseStrategy != null) {
                    baseStrategy.bindClickData(view, this.splashData);
                }
            }
        }
    }
}
