package com.mbridge.msdk.video.module;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.foundation.tools.LogUtil;
import com.mbridge.msdk.video.dynview.DynamicViewBuilder;
import com.mbridge.msdk.video.module.listener.VideoModuleListener;

/**
 * The video of an ad: a player, a cover laid over it while a pop-up is shown, the view built from
 * the campaign's template, and the reward pop-up that can shorten the required watch time. Its
 * listeners are the classes MBridgeVideoView$1, $1$1 and $4.
 */
public class MBridgeVideoView extends MBridgeBaseView {
    /** Event code of a click on one of the template's click views; the value is the event name. */
    public static final int EVENT_CLICK = 1;
    /** True while a template view is being built. */
    static volatile boolean dynamicViewLoading = false;

    /**
     * Copied from the built view just before onDynamicViewCreated.
     */
    int dynamicViewState;
    /**
     * Stays 0 until a template view is built successfully.
     */
    int templateType;
    /**
     * Separate from notifyListener. Click and out-of-content events go here, while the shortened
     * watch time goes to notifyListener.
     */
    VideoModuleListener videoEventListener;
    /**
     * Set by showAcquireRewardPop and cleared by its listener on either outcome.
     */
    boolean showingRewardPop;
    /**
     * Passed to every reward result report.
     */
    int rewardPopType;
    /**
     * Null until setUnitId is called; reward reports send it as it is.
     */
    String unitId;
    private final VideoView player;
    private final View cover;

    public MBridgeVideoView(Context context) {
        super(context);
        player = new VideoView(context);
        // The player is added first so the cover, added after it, draws above it.
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cover = new View(context);
        // Black at alpha 128 of 255, about half transparent, dims the video beneath.
        cover.setBackgroundColor(Color.argb(128, 0, 0, 0));
        // Hidden until a reward pop-up is shown.
        cover.setVisibility(View.GONE);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setVideoEventListener(VideoModuleListener videoEventListener) {
        this.videoEventListener = videoEventListener;
    }

    public int getTemplateType() {
        return templateType;
    }

    /** Builds the campaign's template view into the container. */
    public void buildDynamicView(ViewGroup container, DynamicViewBuilder builder) {
        // Set before build, because build calls back on this thread and onSuccess clears it before
        // build returns.
        dynamicViewLoading = true;
        // A new listener for each call, bound to this view, the container and the builder.
        builder.build(getContext(), new MBridgeVideoView$1(this, container, builder));
    }

    void onDynamicViewCreated() {
        LogUtil.d("MBridgeBaseView", "dynamic view created, state " + dynamicViewState);
    }

    static void reportClickEvent(MBridgeVideoView view, String event) {
        view.onClickEvent(event);
    }

    private void onClickEvent(String event) {
        if (videoEventListener != null) {
            videoEventListener.onEvent(EVENT_CLICK, event);
        }
    }

    /**
     * Shows the reward pop-up of the given type: the video pauses under the cover until the
     * returned listener hears how the pop-up ended.
     */
    public AcquireRewardPopViewBehaviourListener showAcquireRewardPop(int type) {
        // The flag and type are set first, so isShowingRewardPop and the returned listener see
        // them. The cover and the pause follow.
        showingRewardPop = true;
        rewardPopType = type;
        setCover(true);
        pausePlayback();
        // Each call returns a new listener, and any of them can reset the flag and the cover.
        return new MBridgeVideoView$4(this);
    }

    public boolean isShowingRewardPop() {
        return showingRewardPop;
    }

    void setCover(boolean show) {
        cover.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isCovered() {
        // Reflects only the cover's visibility, which showAcquireRewardPop and its listener
        // switch.
        return cover.getVisibility() == View.VISIBLE;
    }

    void resumePlayback() {
        player.start();
    }

    void pausePlayback() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** Seconds of the video that must be watched for the reward. */
    int getVideoCompleteTime() {
        // 0 when no campaign has been set.
        return campaign != null ? campaign.getVideoCompleteTime() : 0;
    }
}
