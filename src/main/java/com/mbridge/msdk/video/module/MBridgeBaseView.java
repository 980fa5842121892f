package com.mbridge.msdk.video.module;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.video.module.listener.VideoModuleListener;

/**
 * Base of the SDK's ad views: the campaign shown and the listener told of the view's events.
 */
public abstract class MBridgeBaseView extends RelativeLayout {
    /**
     * Null until setCampaign is called; getVideoCompleteTime checks for that.
     */
    protected CampaignEx campaign;
    /**
     * Null until setNotifyListener is called; senders check before sending events.
     */
    protected VideoModuleListener notifyListener;

    public MBridgeBaseView(Context context) {
        super(context);
    }

    public void setCampaign(CampaignEx campaign) {
        this.campaign = campaign;
    }

    public void setNotifyListener(VideoModuleListener notifyListener) {
        this.notifyListener = notifyListener;
    }
}
