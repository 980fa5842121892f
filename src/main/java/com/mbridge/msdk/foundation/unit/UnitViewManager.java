/*
 * Keeps one feedback-button unit per unit id in a process-wide singleton, creating each unit on
 * first use and routing per-unit calls to it. Callers set the countdown, layout, listener,
 * campaign and state on a unit. attachButton then places the unit's button in a container or in
 * the current activity's content view, but only while the app's feedback switch is on. The same
 * activity lookup decides whether a feedback dialog may be shown, and release drops a unit and
 * clears the shared showing flag. An empty unit id falls back to the app id as the key.
 */
package com.mbridge.msdk.foundation.unit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mbridge.msdk.setting.SettingManager;
import com.mbridge.msdk.setting.UnitSettings;
import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.same.report.ReportUtil;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.foundation.tools.ViewUtil;
import com.mbridge.msdk.foundation.unit.UnitListenerAdapter;
import com.mbridge.msdk.foundation.unit.UnitView;
import com.mbridge.msdk.widget.FeedBackButton;
import com.mbridge.msdk.widget.dialog.MBFeedBackDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public final class UnitViewManager {
    /**
     * Read once when defaultLayoutParams is built, so changing these later leaves the existing
     * default params unchanged.
     */
    public static int layoutWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
    public static int layoutHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
    public static volatile boolean feedbackShowing = false;
    private UnitSettings settingConfig;
    private final ConcurrentHashMap<String, UnitView> unitViews = new ConcurrentHashMap<>();
    /**
     * One instance shared by all units; attachButton sets 10dp margins on it and passes it to
     * addView whenever the caller gives no params.
     */
    private final RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);

    static final class InstanceHolder {
        private static final UnitViewManager instance = new UnitViewManager();
    }

    private UnitViewManager() {
    }

    public static UnitViewManager getInstance() {
        return InstanceHolder.instance;
    }

    public final boolean isEnabled() {
        // Settings are fetched again on every call and cached in settingConfig; a missing entry
        // for the app id falls back to defaults, and any non-zero feedback switch enables the
        // button.
        this.settingConfig = SettingManager.getInstance().getSettings(SdkController.getInstance().getAppId());
        if (this.settingConfig == null) {
            this.settingConfig = SettingManager.getInstance().getDefaultSettings();
        }
        return this.settingConfig.getFeedbackSwitch() != 0;
    }

    public final void setCountdown(String unitId, int countdown) {
        getOrCreateUnit(unitId).setCountdown(countdown);
    }

    public final void setButtonLayout(String unitId, int width, int height, int layoutGravityCenter, float marginTop, float marginBottom, float marginLeft, String textColor, String backgroundColor, float radius, JSONArray padding) {
        UnitView unit = getOrCreateUnit(unitId);
        Context context = SdkController.getInstance().getContext();
        // Width, height and the top and bottom margins are converted from dp to px; the gravity,
        // left margin and radius are passed through unconverted.
        unit.setButtonLayout(ViewUtil.dip2px(context, marginTop), ViewUtil.dip2px(context, marginBottom), ViewUtil.dip2px(context, width), ViewUtil.dip2px(context, height), layoutGravityCenter, marginLeft, textColor, backgroundColor, radius, padding);
    }

    public final void setUnitListener(String unitId, UnitListener listener) {
        UnitView unit = getOrCreateUnit(unitId);
        // A null listener keeps whatever listener the unit already has.
        if (listener != null) {
            unit.setListener(new UnitListenerAdapter(unitId, listener));
        }
    }

    public final void setButtonVisible(String unitId, int visible, ViewGroup container) {
        UnitView unit = getOrCreateUnit(unitId);
        // Without a button nothing changes, not even the visibility; showing the button reattaches
        // it with default params, so a null container means the activity's content view is used.
        if (unit.getFeedBackButton() != null) {
            unit.setVisibility(visible);
            if (visible == View.VISIBLE) {
                attachButton(unitId, SdkController.getInstance().getContext(), container, null, null);
            }
        }
    }

    public final void attachButton(String unitId, Context context, ViewGroup container, ViewGroup.LayoutParams lp, UnitListener listener) {
        // When the feedback switch is off the call does nothing, not even storing the listener.
        if (isEnabled()) {
            UnitView unit = getOrCreateUnit(unitId);
            if (listener != null) {
                unit.setListener(new UnitListenerAdapter(unitId, listener));
            }
            TextView buttonView = unit.getFeedBackButton();
            if (buttonView != null) {
                if (lp == null) {
                    int margin = ViewUtil.dip2px(SdkController.getInstance().getContext(), 10.0f);
                    this.defaultLayoutParams.setMargins(margin, margin, margin, margin);
                    lp = this.defaultLayoutParams;
                }
                // A view can have only one parent, so it is detached first; adding it while it is
                // still attached elsewhere would make addView throw.
                ViewGroup buttonParent = (ViewGroup) buttonView.getParent();
                if (buttonParent != null) {
                    buttonParent.removeView(buttonView);
                }
                Activity activity = getActivity(context);
                // A caller-supplied container wins; the activity's content view is used only when
                // none was given, and with no usable activity and no container the button stays
                // detached.
                if (activity != null && container == null) {
                    container = activity.findViewById(android.R.id.content);
                }
                if (container != null) {
                    // Removing and re-adding also moves the button to the end of the child list,
                    // so it is drawn above the container's other children.
                    container.removeView(buttonView);
                    container.addView(buttonView, lp);
                }
            }
        }
    }

    public final void setButtonStatus(String unitId, int status) {
        UnitView unit = getOrCreateUnit(unitId);
        // Only status 1 is active; every other value, including 0 and negatives, applies the
        // default look.
        if (status == 1) {
            unit.applyActiveStatus();
        } else {
            unit.applyDefaultStatus();
        }
    }

    public final UnitView getOrCreateUnit(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            unitId = SdkController.getInstance().getAppId();
        }
        UnitView unitView;
        // containsKey and get are separate steps, so a concurrent release can remove the entry in
        // between; get then returns null and the fallback below creates a fresh unit under the
        // same key.
        if (this.unitViews.containsKey(unitId)) {
            unitView = this.unitViews.get(unitId);
        } else {
            unitView = new UnitView(unitId);
            this.unitViews.put(unitId, unitView);
        }
        if (unitView != null) {
            return unitView;
        }
        unitView = new UnitView(unitId);
        this.unitViews.put(unitId, unitView);
        return unitView;
    }

    public final void setFeedBackButton(String unitId, FeedBackButton feedBackButton) {
        getOrCreateUnit(unitId).setFeedBackButton(feedBackButton);
    }

    public final FeedBackButton getFeedBackButton(String unitId) {
        return getOrCreateUnit(unitId).getFeedBackButton();
    }

    public final void setCampaign(String unitId, CampaignEx campaignEx) {
        getOrCreateUnit(unitId).setCampaign(campaignEx);
    }

    public final boolean showFeedBackDialog(String tag, Context context, MBFeedBackDialog mbFeedbackDialog) {
        if (mbFeedbackDialog != null) {
            return showDialog(context, mbFeedbackDialog);
        }
        LogUtil.log("", "mbAlertDialog  is null");
        return false;
    }

    private boolean showDialog(Context context, MBFeedBackDialog mbAlertDialog) {
        boolean result = false;
        Activity activity = getActivity(context);
        // Returns true only when show was actually called: a missing or destroyed activity, a
        // dialog already showing, a finishing activity, or an exception from show all give false.
        // isDestroyed exists only from API 17, hence the version guard.
        if (!(activity == null || mbAlertDialog == null)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return false;
            }
            try {
                if (!mbAlertDialog.isShowing()) {
                    if (!activity.isFinishing()) {
                        mbAlertDialog.show();
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public final void setState(String unitId, int state) {
        getOrCreateUnit(unitId).setState(state);
    }

    public final void reportUnitEvent(String unitId, int status, int type, String url) {
        UnitView unit = getOrCreateUnit(unitId);
        CampaignEx campaignEx = unit.getCampaign();
        String unitIdString = "";
        // Without a campaign the report goes out with an empty unit id and ad type 0; an empty or
        // null url is sent as an empty string.
        if (campaignEx != null) {
            unitIdString = campaignEx.getCampaignUnitId();
        }
        ReportUtil.report(campaignEx, unitIdString, unit.getRequestId(), unit.getLocalRequestId(), !TextUtils.isEmpty(url) ? url : "", status, campaignEx != null ? campaignEx.getAdType() : 0, type);
    }

    public final Activity getActivity(Context context) {
        Context sdkContext = SdkController.getInstance().getHostContext();
        Activity activity = null;
        // Later candidates override earlier ones: a live reference activity beats the passed
        // context, which beats the host context. For example, host A, live context B and a
        // finishing reference C give B; the final checks still reject a pick that is finishing or
        // destroyed.
        try {
            if (sdkContext instanceof Activity) {
                activity = (Activity) sdkContext;
            }
            if ((context instanceof Activity) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !((Activity) context).isDestroyed())) {
                activity = (Activity) context;
            }
            WeakReference<Activity> activityRef = SdkController.getInstance().getActivityReference();
            if (activityRef != null) {
                Activity refActivity = activityRef.get();
                if (refActivity != null && !refActivity.isFinishing()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !refActivity.isDestroyed()) {
                        activity = refActivity;
                    }
                }
            }
            if (activity == null) {
                return null;
            }
            if (activity.isFinishing()) {
                return null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                return activity;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return activity;
        }
    }

    public final void release(String unitId) {
        try {
            if (TextUtils.isEmpty(unitId)) {
                unitId = SdkController.getInstance().getAppId();
            }
            UnitView unitView = null;
            if (this.unitViews.containsKey(unitId)) {
                unitView = this.unitViews.get(unitId);
            }
            if (unitView != null) {
                unitView.release();
            }
            this.unitViews.remove(unitId);
            // The flag is static and shared, so releasing any unit clears it for all of them.
            feedbackShowing = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
