package com.mbridge.msdk.foundation.unit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.foundation.tools.ViewUtil;
import com.mbridge.msdk.widget.FeedBackButton;

import java.util.UUID;

import org.json.JSONArray;

/**
 * One unit's feedback button with the campaign it belongs to. The button is made with the SDK
 * context when there is one; the host's listener hears its clicks.
 */
public final class UnitView {
    private final String unitId;
    /**
     * Made once for each UnitView; a unit that is released and then recreated gets a new id.
     */
    private final String localRequestId = UUID.randomUUID().toString();
    private FeedBackButton feedBackButton;
    private UnitListenerAdapter listener;
    private CampaignEx campaign;
    private int countdown;
    private int state;

    /**
     * Without an SDK context there is no button, and every button method below then does nothing.
     */
    public UnitView(String unitId) {
        this.unitId = unitId;
        Context context = SdkController.getInstance().getContext();
        if (context != null) {
            setFeedBackButton(new FeedBackButton(context));
        }
    }

    public final FeedBackButton getFeedBackButton() {
        return feedBackButton;
    }

    public final void setFeedBackButton(FeedBackButton button) {
        this.feedBackButton = button;
        if (button != null) {
            // The listener may still be null here; setListener applies it later, so these two
            // setters can be called in either order.
            button.setOnClickListener(listener);
        }
    }

    public final void setListener(UnitListenerAdapter listener) {
        this.listener = listener;
        if (feedBackButton != null) {
            feedBackButton.setOnClickListener(listener);
        }
    }

    /** Seconds left on the ad's countdown. */
    public final void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    /** The unit's feedback state as the host last set it. */
    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Sizes and margins in pixels; colours as "#RRGGBB" or "#AARRGGBB" (a colour that does not parse
     * is left as it was); padding as [left, top, right, bottom] in dp.
     */
    public final void setButtonLayout(int marginTop, int marginBottom, int width, int height, int gravity, float marginLeft, String textColor, String backgroundColor, float radius, JSONArray padding) {
        if (feedBackButton == null) {
            return;
        }
        // An attached button keeps the kind of params its parent needs; RelativeLayout ones are
        // replaced, as attachButton may share them between units.
        ViewGroup.LayoutParams old = feedBackButton.getLayoutParams();
        ViewGroup.MarginLayoutParams lp = old instanceof ViewGroup.MarginLayoutParams && !(old instanceof RelativeLayout.LayoutParams) ? (ViewGroup.MarginLayoutParams) old : new RelativeLayout.LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        // The right margin is always 0, and marginLeft is truncated, so 12.9 becomes 12.
        lp.setMargins((int) marginLeft, marginTop, 0, marginBottom);
        feedBackButton.setLayoutParams(lp);
        feedBackButton.setGravity(gravity);
        // The text colour is parsed first. If it fails, the background is skipped as well; if only
        // the background fails, the text colour stays applied.
        try {
            if (textColor != null && !textColor.isEmpty()) {
                feedBackButton.setTextColor(Color.parseColor(textColor));
            }
            if (backgroundColor != null && !backgroundColor.isEmpty()) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor(backgroundColor));
                // The radius is in pixels and is used as given.
                background.setCornerRadius(radius);
                feedBackButton.setBackground(background);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.d("UnitView", unitId + ": bad colour: " + e.getMessage());
        }
        // Padding is applied only with exactly four entries. A non-numeric entry reads as NaN,
        // which dip2px turns into 0px.
        if (padding != null && padding.length() == 4) {
            Context context = feedBackButton.getContext();
            feedBackButton.setPadding(ViewUtil.dip2px(context, (float) padding.optDouble(0)), ViewUtil.dip2px(context, (float) padding.optDouble(1)),
                    ViewUtil.dip2px(context, (float) padding.optDouble(2)), ViewUtil.dip2px(context, (float) padding.optDouble(3)));
        }
    }

    public final void setVisibility(int visibility) {
        if (feedBackButton != null) {
            feedBackButton.setVisibility(visibility);
        }
    }

    /** The active look: the button is shown selected. */
    public final void applyActiveStatus() {
        if (feedBackButton != null) {
            feedBackButton.setSelected(true);
        }
    }

    public final void applyDefaultStatus() {
        if (feedBackButton != null) {
            feedBackButton.setSelected(false);
        }
    }

    public final CampaignEx getCampaign() {
        return campaign;
    }

    public final void setCampaign(CampaignEx campaign) {
        this.campaign = campaign;
    }

    /** The request id of the unit's campaign; empty without one. */
    public final String getRequestId() {
        return campaign != null && campaign.getRequestId() != null ? campaign.getRequestId() : "";
    }

    /** An id of this unit view, made when it was created. */
    public final String getLocalRequestId() {
        return localRequestId;
    }

    /** Takes the button off the screen and drops it, the listener and the campaign. */
    public final void release() {
        if (feedBackButton != null) {
            // Unhooks the click listener before detaching the button.
            feedBackButton.setOnClickListener(null);
            if (feedBackButton.getParent() instanceof ViewGroup) {
                ((ViewGroup) feedBackButton.getParent()).removeView(feedBackButton);
            }
        }
        // The countdown and state keep their values.
        feedBackButton = null;
        listener = null;
        campaign = null;
    }
}
